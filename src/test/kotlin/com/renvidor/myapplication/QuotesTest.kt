/*
 * Checks the page where each symbol of the selected EA gets a lot size and a max trade count,
 * saved under the EA's name. tap and set pick the i-th node with a label, scroll it into view and
 * act on it, because every symbol row repeats LOT, MAX TRADES, SAVE and REMOVE. The main test
 * configures both rows, removes one, and reopens the page to see the removed symbol unconfigured
 * again.
 */
package com.renvidor.myapplication

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.renvidor.myapplication.api.LicenseResponse
import com.renvidor.myapplication.data.AppRepository
import com.renvidor.myapplication.models.ConfiguredSymbol
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The quotes page: lot and max trades per symbol of the selected EA, saved under its name. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QuotesTest {
    @get:Rule
    val rule = appComposeRule()

    @Before
    fun setUp() = freshStart()

    /**
     * Index i picks the row; waitForIdle lets the save or the navigation finish before the next
     * step.
     */
    private fun tap(text: String, i: Int = 0) =
        rule.onAllNodesWithText(text)[i].performScrollTo().performClick().also { rule.waitForIdle() }

    private fun set(field: String, i: Int, value: String) =
        rule.onAllNodesWithText(field)[i].performScrollTo().performTextReplacement(value)

    private fun openQuotes() {
        tap("QUOTES")
        rule.awaitText("LOT AND MAX TRADES PER SYMBOL")
    }

    private fun saved() = AppRepository.INSTANCE!!.loadAllowedSymbols("Gold Bot")

    @Test
    fun symbolsAreConfiguredSavedPerEaAndPageReopens() {
        signedIn()
        launchApp()
        rule.awaitText("DASHBOARD")
        MainViewModel.INSTANCE.updateLicenseData(
            LicenseResponse(true, "active", null, null, listOf("XAUUSD", "EURUSD"), null, "Gold Bot", null, null, null, null, null, null, null),
            "KEY-1"
        )
        rule.awaitText("Gold Bot")
        openQuotes()
        // Both licensed symbols start unconfigured.
        assertEquals(2, rule.onAllNodesWithText("NOT SET").fetchSemanticsNodes().size)

        set("LOT", 0, "0.05"); set("MAX TRADES", 0, "3"); tap("SAVE", 0)
        set("LOT", 1, "0.2"); set("MAX TRADES", 1, "two"); tap("SAVE", 1)
        // The second row's max trades "two" is not a number, and it ends up saved as 1.
        val eur = ConfiguredSymbol("EURUSD", "0.2", 1)
        assertEquals(listOf(ConfiguredSymbol("XAUUSD", "0.05", 3), eur), saved())
        // Each saved row now shows ACTIVE.
        assertEquals(2, rule.onAllNodesWithText("ACTIVE").fetchSemanticsNodes().size)

        // Removes the XAUUSD setting from storage and from the selected EA alike.
        tap("REMOVE", 0)
        assertEquals(listOf(eur), saved())
        assertEquals(listOf(eur), MainViewModel.INSTANCE.selectedEA!!.allowedSymbols)

        tap("BACK")
        rule.awaitText("MY EAS")
        openQuotes()
        // XAUUSD is still a symbol of the licence, so after removal it is listed again as NOT SET.
        assertEquals(1, rule.onAllNodesWithText("NOT SET").fetchSemanticsNodes().size)
    }

    @Test
    fun withoutEaThePageSaysSo() {
        signedIn()
        launchApp()
        rule.awaitText("DASHBOARD")
        openQuotes()
        // With no EA selected, the page has no symbol rows.
        rule.awaitText("No symbols for this EA")
    }
}
