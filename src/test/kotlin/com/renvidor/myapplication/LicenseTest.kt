/*
 * Drives licence activation through the dialog and the view model, then checks which EAs the
 * dashboard lists, which one is selected, what is spoken and what is stored. The first test enters
 * a refused key. It expects the server's message as a toast, the dialog left open, and no EA or
 * key saved. The sidebar must then be able to reopen the dialog. The second test feeds two
 * licences straight into the view model and walks selection and removal down to an empty list.
 */
package com.renvidor.myapplication

import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.renvidor.myapplication.api.LicenseResponse
import com.renvidor.myapplication.data.AppRepository
import com.renvidor.myapplication.models.ConfiguredSymbol
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/** Licence activation and the EAs it puts on the dashboard. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LicenseTest {
    @get:Rule
    val rule = appComposeRule(Dispatchers.Main)
    private val vm get() = MainViewModel.INSTANCE

    @Before
    fun setUp() = freshStart()

    /**
     * Builds a positive answer, true and "active", for one EA named name with the single symbol
     * XAUUSD; id only tells the two EAs apart.
     */
    private fun lic(name: String, id: String) =
        LicenseResponse(true, "active", null, id, listOf("XAUUSD"), null, name, null, null, null, null, null, null, null)

    @Test
    fun refusedKeyToastsServerMessageKeepsDialogAndSidebarReopensIt() {
        signedIn()
        launchApp()
        rule.awaitText("ACTIVATE EA")
        rule.click("ACTIVATE EA")
        rule.awaitText("LICENSE KEY")
        rule.onNodeWithText("LICENSE KEY").performTextInput("KEY-1")
        // The dialog ancestor restricts the click to the dialog's own ACTIVATE button.
        rule.onNode(hasText("ACTIVATE") and hasAnyAncestor(isDialog())).performClick()
        rule.settle { ShadowToast.getTextOfLatestToast() == "License key refused" }
        assertTrue(rule.shows("LICENSE KEY"))
        assertTrue(vm.eas.isEmpty())
        // A refused key leaves no license_key in preferences.
        assertEquals(null, prefs().getString("license_key", null))

        rule.onNode(hasText("CLOSE") and hasAnyAncestor(isDialog())).performClick()
        rule.settle { !rule.shows("LICENSE KEY") }
        rule.onNodeWithContentDescription("Menu").performClick()
        // Waits until the sidebar's ACTIVATE entry is actually displayed before clicking it.
        rule.settle { rule.onNodeWithText("ACTIVATE").isDisplayed() }
        rule.onNodeWithText("ACTIVATE").performClick()
        rule.awaitText("LICENSE KEY")
    }

    @Test
    fun licensedEasAreShownSelectedGreetedAndRemovable() {
        signedIn()
        vm.shutdownTts()
        launchApp()
        rule.awaitText("DASHBOARD")
        vm.interfaceMode = "list"
        vm.hideHeroImage = true
        // Calls the captured init listener with SUCCESS by hand, so the app's speech engine counts
        // as ready before any greeting is due.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        val saved = listOf(ConfiguredSymbol("XAUUSD", "0.05", 2))
        // Symbols are saved under the EA name before its licence arrives; the check on
        // allowedSymbols below shows the EA picks them up by that name.
        AppRepository.INSTANCE!!.saveAllowedSymbols("Alpha Bot", saved)

        // Two licences with different keys arrive. The first stays selected, so Alpha Bot is
        // greeted and carries KEY-1 and the saved symbols.
        vm.updateLicenseData(lic("Alpha Bot", "a"), "KEY-1")
        vm.updateLicenseData(lic("Beta Bot", "b"), "KEY-2")
        rule.awaitText("Beta Bot")
        // The selected EA's name appears in capitals, and the activation button is gone once any
        // EA exists.
        assertTrue(rule.shows("ALPHA BOT") && !rule.shows("ACTIVATE EA"))
        assertEquals("Alpha Bot", vm.selectedEA!!.name)
        assertEquals(saved, vm.selectedEA!!.allowedSymbols)
        assertEquals("KEY-1", vm.selectedEA!!.licenseKey)
        assertTrue(tts.lastSpokenText.startsWith("hi user welcome to Alpha Bot"))

        rule.onNodeWithText("Beta Bot").performClick()
        assertEquals("Beta Bot", vm.selectedEA!!.name)
        assertTrue(tts.lastSpokenText.contains("Beta Bot") && rule.shows("BETA BOT"))

        // Removing the selected EA falls back to the one left; removing the last leaves no
        // selection and brings ACTIVATE EA back.
        rule.onNodeWithContentDescription("Remove Beta Bot").performClick()
        rule.awaitText("ALPHA BOT")
        assertEquals("Alpha Bot", vm.selectedEA!!.name)
        rule.onNodeWithContentDescription("Remove Alpha Bot").performClick()
        rule.awaitText("ACTIVATE EA")
        assertEquals(null, vm.selectedEA)
    }
}
