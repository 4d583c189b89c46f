package com.renvidor.myapplication

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.MtApiStub
import stubs.PortalStub
import stubs.Stubs
import java.io.File
import java.time.Duration
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.math.roundToInt

/** Every text on screen, in semantics order. */
fun ComposeTestRule.screenTexts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes()
        .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

/**
 * Robolectric replacement for captureToImage(), which waits for a frame-commit callback that
 * Robolectric never fires: PixelCopy the window (needs @GraphicsMode(NATIVE)) and crop to the node.
 */
fun SemanticsNodeInteraction.captureToBitmap(window: Window): Bitmap {
    // Node bounds are in window coordinates, which match the decor-sized bitmap, so they can be
    // used directly as crop offsets.
    val bounds = fetchSemanticsNode().boundsInWindow
    val decor = window.decorView
    val full = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    // -1 is not a PixelCopy result code, so if the callback never runs, the assert below fails
    // instead of passing.
    var result = -1
    PixelCopy.request(window, full, { result = it }, Handler(Looper.getMainLooper()))
    // The callback is posted to the main looper, so it only runs once that looper is idled here.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("PixelCopy result", PixelCopy.SUCCESS, result)
    // These clamps keep the crop inside the bitmap and at least 1x1. For a 1080-wide window, a
    // node at left -10.4 and width 2000 gives left 0 and width 1080.
    val left = bounds.left.roundToInt().coerceIn(0, full.width - 1)
    val top = bounds.top.roundToInt().coerceIn(0, full.height - 1)
    val width = bounds.width.roundToInt().coerceIn(1, full.width - left)
    val height = bounds.height.roundToInt().coerceIn(1, full.height - top)
    return Bitmap.createBitmap(full, left, top, width, height)
}

fun Bitmap.writePng(name: String): File {
    // The screenshot.dir system property overrides the output folder. The default is relative to
    // the working directory.
    val out = File(System.getProperty("screenshot.dir", "target/screenshots"), name)
    // mkdirs also creates any subfolders named in [name].
    out.parentFile!!.mkdirs()
    // PNG is lossless, so the quality argument of 100 has no effect.
    out.outputStream().use { compress(Bitmap.CompressFormat.PNG, 100, it) }
    return out
}

val app: Application get() = ApplicationProvider.getApplicationContext()
/**
 * signedIn() and the processed_signals checks read and write this file, so its name must match the
 * one the app uses.
 */
fun prefs(): SharedPreferences = app.getSharedPreferences("tradenest_prefs", Context.MODE_PRIVATE)

/**
 * Points the app at fresh stand-ins and clears what the shared view model kept from an earlier
 * test (Robolectric reuses the sandbox, so MainViewModel.INSTANCE outlives each test).
 */
fun freshStart() {
    Stubs.start()
    PortalStub.reset()
    MtApiStub.reset()
    MainViewModel.INSTANCE.apply {
        // Toggling only when running stops a bot left on by an earlier test and keeps a stopped
        // one stopped.
        if (isTradeServiceRunning) toggleTradeService()
        eas.clear()
        selectedEA = null
        hideHeroImage = false
        showChartAnalyzer = false
        scannerImageBase64 = null
        scannerBitmap = null
        scannerResult = null
        showQuotesPage = false
        isLicenseModalOpen = false
        autoPilotStatus = null
        isMTAccountConnected = false
        forexNews.clear()
    }
}

/**
 * The compose rule of every test class. The activities a test launched are destroyed before its
 * main looper is dropped, so no collector of the shared view model's flows outlives its test.
 * Classes whose screens toast after a network call pass Dispatchers.Main: the default test
 * dispatcher resumes screen coroutines on the network thread, where no toast can be made; on a
 * device they resume on the main thread.
 */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule(effectContext: CoroutineContext = EmptyCoroutineContext): ComposeTestRule =
    AppComposeRule(createEmptyComposeRule(effectContext))

/**
 * Every member is delegated to [rule]; only apply() is wrapped.
 */
private class AppComposeRule(private val rule: ComposeTestRule) : ComposeTestRule by rule {
    // The cleanup runs inside the inner rule's statement, so activities are destroyed before that
    // rule tears down its looper.
    override fun apply(base: Statement, description: Description): Statement = rule.apply(object : Statement() {
        override fun evaluate() = try { base.evaluate() } finally {
            // The lifecycle steps run in order. runCatching keeps one failing teardown from hiding
            // the test's own failure or skipping the other activities.
            launched.forEach { runCatching { it.pause().stop().destroy() } }
            // [launched] is top-level and outlives the test, so it must be emptied here.
            launched.clear()
            // Runs work posted by the destroyed activities before the test ends.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }, description)
}

/**
 * Only activities started through launchApp() are tracked and destroyed after each test.
 */
private val launched = mutableListOf<ActivityController<MainActivity>>()

/** Starts MainActivity as the launcher does. */
fun launchApp(): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it }

/**
 * Runs the main looper in Robolectric's clock (so coroutine delays pass quickly) while the
 * stand-ins answer on their own threads, until [condition] holds.
 */
fun ComposeTestRule.settle(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    // The timeout uses wall-clock time, while each pass advances Robolectric's clock.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(5)
    }
    // Lets composition catch up with the state that made [condition] true.
    waitForIdle()
}

/** Lets [ms] of real time pass for calls that change nothing on screen. */
fun ComposeTestRule.idleFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    // Each pass sleeps at least 5 ms of real time, so 600 ms of real time is at most 120 passes,
    // or at most 12 s of looper time.
    settle { System.currentTimeMillis() >= end }
}

fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.click(text: String, substring: Boolean = false) {
    val node = onNodeWithText(text, substring)
    // A failure here means the node has no scrolling parent; the click still goes ahead.
    runCatching { node.performScrollTo() } // only inside a scrolling screen
    node.performClick()
    waitForIdle()
}

/**
 * Fails after settle's default 20 s if the text never appears.
 */
fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) = settle { shows(text, substring) }

/** Subscribes the app as a paid user who already signed in, so the next start opens the dashboard. */
fun signedIn(email: String = "paid@example.com", mentor: String = "mentor1") {
    PortalStub.markPaid(email, mentor)
    // commit() writes synchronously, so the values are stored before launchApp() reads them.
    prefs().edit().putString("user_email", email).putString("mentor_id", mentor).commit()
}
