/*
 * Runs the chart analyzer from picking an image to the trades it places and the notification it
 * posts, and checks that an empty image stops at an error. openAnalyzerAndPick first connects
 * MetaTrader through the repository. It then opens the analyzer from the sidebar and answers the
 * image picker with a temp file, so both tests start with a chart chosen. Placed orders are read
 * from what MtApiStub recorded.
 */
package com.renvidor.myapplication

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.MtApiStub
import kotlinx.coroutines.runBlocking
import java.io.ByteArrayOutputStream
import java.io.File

/** Chart analyzer: picked chart -> analysis -> auto-trades through MTAPI; error path; close. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScannerTest {
    @get:Rule
    val rule = appComposeRule()

    @Before
    fun setUp() = freshStart()

    private fun openAnalyzerAndPick(bytes: ByteArray) {
        signedIn()
        val activity = launchApp().get()
        rule.awaitText("DASHBOARD")
        // Connecting through the repository skips the METATRADER form; the banner awaited below
        // confirms the app saw the connection.
        runBlocking { activity.repository.connectMetaTrader("5012345", "demoPass1", "Demo-Server") }
        rule.awaitText("MT5 CONNECTED")
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.click("CHART ANALYZER")
        rule.click("PICK CHART IMAGE")
        val file = File.createTempFile("chart", ".png").apply { writeBytes(bytes); deleteOnExit() }
        val shadow = shadowOf(activity)
        // Answers the activity that PICK CHART IMAGE started with RESULT_OK and the temp file's
        // uri, as a picker would.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitForIdle()
    }

    @Test
    fun analyzedChartOpensTradesAndNotifies() {
        // A blank 8 by 8 PNG gives a non-empty chart file.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        openAnalyzerAndPick(png)
        rule.onNodeWithContentDescription("Chart preview").assertExists()
        rule.click("EURUSD")
        rule.onNodeWithText("TRADES").performTextReplacement("3")
        rule.click("ANALYZE")
        rule.awaitText("CONFIDENCE: ", substring = true)
        val result = MainViewModel.INSTANCE.scannerResult!!
        assertTrue(result.direction in listOf("BUY", "SELL"))
        assertTrue(rule.shows("DIRECTION: ${result.direction}") && rule.shows("CONFIDENCE: ${result.confidence}%"))
        // Waits for three orders, then idles 1.5 s more so that any extra order would also be
        // caught by the exact check below.
        rule.settle { MtApiStub.orders.size >= 3 }
        rule.idleFor(1500)
        // With TRADES at 3 and EURUSD chosen, there are exactly three orders, all on EURUSD.
        assertEquals(List(3) { "EURUSD" }, MtApiStub.orders.map { it.symbol })
        val status = MainViewModel.INSTANCE.autoPilotStatus!!
        assertTrue(status.startsWith("AUTOPILOT") && rule.shows(status))
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // The analysis also posts a notification whose title contains AI SCANNER SIGNAL.
        assertTrue(notes.any { it.extras.getString("android.title")!!.contains("AI SCANNER SIGNAL") })
    }

    @Test
    fun emptyImageShowsErrorTradesNothingAndCloses() {
        // A zero-byte file must fail the analysis before any trading.
        openAnalyzerAndPick(ByteArray(0))
        rule.click("ANALYZE")
        rule.awaitText("Empty chart image")
        rule.idleFor(1500)
        // After the same 1.5 s wait, there is no order and no autopilot status.
        assertTrue(MtApiStub.orders.isEmpty() && MainViewModel.INSTANCE.autoPilotStatus == null)
        rule.onNodeWithContentDescription("Close analyzer").performClick()
        rule.waitForIdle()
        assertTrue(!rule.shows("PICK CHART IMAGE"))
    }
}
