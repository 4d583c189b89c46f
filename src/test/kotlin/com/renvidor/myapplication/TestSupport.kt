package com.renvidor.myapplication

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.math.roundToInt

/** Every text on screen, in semantics order. */
fun ComposeTestRule.screenTexts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes()
        .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

/** Waits, on the main looper, until [condition] holds (network calls run on OkHttp's threads). */
fun ComposeTestRule.waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) =
    waitUntil(timeoutMs) { condition() }

/**
 * Robolectric replacement for captureToImage(), which waits for a frame-commit callback that
 * Robolectric never fires: PixelCopy the window (needs @GraphicsMode(NATIVE)) and crop to the node.
 */
fun SemanticsNodeInteraction.captureToBitmap(window: Window): Bitmap {
    val bounds = fetchSemanticsNode().boundsInWindow
    val decor = window.decorView
    val full = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    var result = -1
    PixelCopy.request(window, full, { result = it }, Handler(Looper.getMainLooper()))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("PixelCopy result", PixelCopy.SUCCESS, result)
    val left = bounds.left.roundToInt().coerceIn(0, full.width - 1)
    val top = bounds.top.roundToInt().coerceIn(0, full.height - 1)
    val width = bounds.width.roundToInt().coerceIn(1, full.width - left)
    val height = bounds.height.roundToInt().coerceIn(1, full.height - top)
    return Bitmap.createBitmap(full, left, top, width, height)
}

fun Bitmap.writePng(name: String): File {
    val out = File(System.getProperty("screenshot.dir", "target/screenshots"), name)
    out.parentFile!!.mkdirs()
    out.outputStream().use { compress(Bitmap.CompressFormat.PNG, 100, it) }
    return out
}
