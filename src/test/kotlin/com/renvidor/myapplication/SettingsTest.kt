/*
 * Checks that settings chosen in the UI survive a restart, and that a custom video ends up playing
 * in the window. It also checks that the sidebar reaches each screen and its toggle and trade
 * controls. entry clicks a label inside a node carrying a pane title, which keeps sidebar entries
 * apart from the same words elsewhere on screen; menu opens the sidebar first. The restart test
 * resets the view model fields by hand after destroying the first activity, so only stored
 * settings can bring the chosen values back.
 */
package com.renvidor.myapplication

import androidx.compose.ui.test.junit4.ComposeTestRule
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.core.view.children
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.renvidor.myapplication.ui.theme.ThemeConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import java.io.File

/**
 * Scrolls first, as entries can lie below the visible part of the pane.
 */
private fun ComposeTestRule.entry(item: String) {
    onNode(hasText(item) and hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.PaneTitle)))
        .apply { performScrollTo() }.performClick()
    waitForIdle()
}

private fun ComposeTestRule.menu(item: String) {
    onNodeWithContentDescription("Menu").performClick()
    waitForIdle()
    entry(item)
}

/** Settings are saved and back after a restart; the sidebar reaches every screen and toggles. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    @get:Rule
    val rule = appComposeRule()

    @Before
    fun setUp() = freshStart()

    private val vm get() = MainViewModel.INSTANCE

    @Test
    fun chosenSettingsAreBackAfterRestart() {
        signedIn()
        val first = launchApp()
        rule.awaitText("DASHBOARD")
        rule.menu("SETTINGS")
        rule.click("GOLD")
        rule.click("LIST")
        rule.click("CUSTOM")
        rule.click("PICK IMAGE")
        // An empty temp file serves as the picked image; only its uri is checked.
        val uri = Uri.fromFile(File.createTempFile("custom-bg", ".png").apply { deleteOnExit() })
        val shadow = shadowOf(first.get())
        // Answers the picker started by PICK IMAGE with RESULT_OK and the file's uri.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.awaitText("IMAGE: $uri")
        first.pause().stop().destroy()
        // Resets each field to another value, so the checks below pass only if the new launch
        // reloads them.
        vm.themeColor = ThemeConfig.map["WHITE"]!!
        vm.interfaceMode = "card"
        vm.backgroundMode = "robot"
        vm.customBgUri = null
        launchApp()
        rule.awaitText("DASHBOARD")
        assertEquals(ThemeConfig.map["GOLD"], vm.themeColor)
        // Mode strings are stored in lower case, and the custom background keeps the exact uri
        // string.
        assertEquals(listOf("list", "custom", uri.toString()), listOf(vm.interfaceMode, vm.backgroundMode, vm.customBgUri))
    }

    @Test
    fun customVideoPlaysBehindTheDashboard() {
        signedIn()
        val app = launchApp()
        rule.awaitText("DASHBOARD")
        rule.menu("SETTINGS")
        rule.click("CUSTOM")
        rule.click("PICK VIDEO")
        val uri = Uri.fromFile(File.createTempFile("custom-bg", ".mp4").apply { deleteOnExit() })
        val shadow = shadowOf(app.get())
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.awaitText("VIDEO: $uri")
        // Walks the view tree depth first and collects every VideoView, because the player is a
        // classic View hosted under the Compose content.
        fun videos(v: View): List<VideoView> =
            if (v is VideoView) listOf(v) else (v as? ViewGroup)?.children?.flatMap { videos(it) }?.toList().orEmpty()
        // Exactly one player must exist, and it must hold the picked uri.
        val video = videos(app.get().window.decorView).single()
        assertEquals(uri.toString(), shadowOf(video).videoURIString)
    }

    @Test
    fun sidebarReachesScreensAndToggles() {
        // Reports the overlay permission as granted before launch.
        ShadowSettings.setCanDrawOverlays(true)
        signedIn()
        launchApp()
        rule.awaitText("DASHBOARD")
        rule.menu("METATRADER")
        rule.awaitText("LINK YOUR TRADING ACCOUNT")
        rule.click("BACK")
        rule.menu("QUOTES")
        rule.awaitText("LOT AND MAX TRADES PER SYMBOL")
        rule.click("BACK")
        rule.menu("SETTINGS")
        rule.awaitText("ACCENT COLOUR")
        // The next step picks DASHBOARD inside the pane, so this left swipe is what brings the
        // sidebar up here.
        rule.onRoot().performTouchInput { swipeLeft() }
        rule.entry("DASHBOARD")
        rule.awaitText("FOREX NEWS")
        // Choosing DASHBOARD leaves the settings screen.
        assertTrue(!rule.shows("ACCENT COLOUR"))

        rule.onNodeWithContentDescription("Menu").performClick()
        // onNode demands a single match, so the open sidebar has exactly one toggleable node, and
        // toggling it sets hideHeroImage.
        rule.onNode(isToggleable()).performClick()
        rule.waitForIdle()
        // STOP TRADE is not offered before trading is started.
        assertTrue(vm.hideHeroImage && !rule.shows("STOP TRADE"))
        rule.entry("CLOSE")
        rule.click("START TRADE")
        // After START TRADE, the sidebar offers STOP TRADE; using it stops the trade service and
        // removes the entry.
        rule.menu("STOP TRADE")
        assertTrue(!vm.isTradeServiceRunning && !rule.shows("STOP TRADE"))
    }
}
