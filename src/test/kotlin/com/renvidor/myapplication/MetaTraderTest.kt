/*
 * Links an MT5 account through the sidebar's METATRADER form and checks the account card, the view
 * model flag and what lands in preferences. connect fills the three fields, presses CONNECT and
 * waits for the given toast, so each test knows the attempt has finished before asserting. The
 * last test destroys the first activity and resets the flag, so only the saved token can bring the
 * connection back on the second launch.
 */
package com.renvidor.myapplication

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.renvidor.myapplication.data.AppRepository
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Linking a MetaTrader 5 account from the sidebar's METATRADER screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MetaTraderTest {
    @get:Rule
    val rule = appComposeRule(Dispatchers.Main)

    @Before
    fun setUp() = freshStart()

    private val vm get() = MainViewModel.INSTANCE

    private fun openMetaTrader() {
        rule.awaitText("DASHBOARD")
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.click("METATRADER")
        rule.awaitText("CONNECT")
    }

    private fun connect(pass: String, toast: String) {
        openMetaTrader()
        rule.onNodeWithText("LOGIN").performTextInput("5012345")
        rule.onNodeWithText("PASSWORD").performTextInput(pass)
        rule.onNodeWithText("SERVER").performTextInput("Demo-Server")
        rule.click("CONNECT")
        rule.settle { ShadowToast.getTextOfLatestToast() == toast }
    }

    /**
     * Skips editable nodes, since the form fields still hold the same login and server text that
     * the card shows.
     */
    private fun card(text: String) = rule.onNode(hasText(text) and !hasSetTextAction()).assertExists()

    @Test
    fun connectShowsAccount() {
        signedIn()
        launchApp()
        connect("demoPass1", "Connected to MT5")
        rule.awaitText("CONNECTED ACCOUNT")
        card("5012345")
        card("Demo Trader One")
        card("Demo-Server")
        card("LEVERAGE 1:100")
        assertTrue(vm.isMTAccountConnected)
        assertNotNull(prefs().getString("mt_token", null))
        // The token is kept but the password is not.
        assertNull(prefs().getString("mt_pass", null))
    }

    @Test
    fun wrongPasswordSavesNothing() {
        signedIn()
        launchApp()
        connect("nope", "Connection failed")
        // Idles a little longer after the failure toast so that a late write would still show up
        // in the checks below.
        rule.idleFor(300)
        assertFalse(rule.shows("CONNECTED ACCOUNT"))
        assertFalse(vm.isMTAccountConnected)
        assertNull(prefs().getString("mt_token", null))
    }

    @Test
    fun savedTokenIsSyncedAfterRestart() {
        signedIn()
        val first = launchApp()
        connect("demoPass1", "Connected to MT5")
        first.pause().stop().destroy()
        // Cleared by hand, so the assertion below proves the new launch reconnected from the saved
        // token.
        vm.isMTAccountConnected = false
        launchApp()
        rule.awaitText("MT5 CONNECTED")
        assertTrue(vm.isMTAccountConnected)
        assertEquals("Demo Trader One", AppRepository.INSTANCE!!.mtAccount.value?.name)
        openMetaTrader()
        // On reopening, the form is refilled with the saved login and server.
        rule.onNodeWithText("LOGIN").assert(hasText("5012345"))
        rule.onNodeWithText("SERVER").assert(hasText("Demo-Server"))
    }
}
