package com.renvidor.myapplication

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.Stubs

/**
 * The app's start: `mvn -B test -Dtest=AppStart`. Robolectric is the host; the stand-ins of stubs/
 * serve the portal and MTAPI on 127.0.0.1. Launches MainActivity, prints the texts on screen and
 * writes target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    /**
     * Runs at construction, before the rule launches MainActivity, so the activity's first
     * requests find the servers listening.
     */
    init { Stubs.start() }

    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Lets the first composition and pending work finish, so the printed texts and the
        // screenshot show a settled screen.
        composeRule.waitForIdle()
        println("Screen texts:")
        composeRule.screenTexts().forEach { println("  $it") }
        val png = composeRule.onRoot().captureToBitmap(composeRule.activity.window).writePng("start.png")
        println("Screenshot written to ${png.absolutePath}")
    }
}
