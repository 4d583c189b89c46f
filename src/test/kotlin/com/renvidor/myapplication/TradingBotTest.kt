package com.renvidor.myapplication

import android.app.NotificationManager
import android.provider.Settings
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.renvidor.myapplication.api.LicenseResponse
import com.renvidor.myapplication.api.TradeSignal
import com.renvidor.myapplication.data.AppRepository
import com.renvidor.myapplication.models.ConfiguredSymbol
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import stubs.MtApiStub
import stubs.PortalStub

/** The trading bot (floating service, signal polling rules, orders through MTAPI). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TradingBotTest {
    @get:Rule
    val rule = appComposeRule()

    @Before
    fun setUp() = freshStart()

    private val vm get() = MainViewModel.INSTANCE
    private fun logs() = vm.tradeLogs.map { it.message }
    /**
     * Tests wait on this read mark as the sign that the bot has finished with a signal, whether it
     * traded, skipped or failed.
     */
    private fun read(id: Int) = PortalStub.isRead("KEY-1", id)

    /**
     * lot is kept as a string. "0" makes MtApiStub answer "error: invalid volume". linked = false
     * leaves MT5 unconnected.
     */
    private fun open(lot: String = "0.05", linked: Boolean = true) {
        signedIn()
        launchApp()
        rule.awaitText("DASHBOARD")
        val repo = AppRepository.INSTANCE!!
        // Signals name XAUUSD, while orders are expected on XAUUSD.m. The 2 is what the logs show
        // as the "/2" in "TRADE 1/2" and "Limit reached ... (2/2)".
        repo.saveAllowedSymbols("GOLD EA", listOf(ConfiguredSymbol("XAUUSD.m", lot, 2)))
        // The licence allows only XAUUSD, and its EA name matches the one under which the symbols
        // were saved. Its key is the one that signal() queues under.
        vm.updateLicenseData(LicenseResponse(true, "active", null, "2030-01-01", listOf("XAUUSD"), null,
            "GOLD EA", null, null, null, null, null, null, null), "KEY-1")
        if (linked) {
            // These credentials must match an entry of mt_accounts.json, or ConnectEx returns an
            // error and no token is issued.
            MainScope().launch { repo.connectMetaTrader("5012345", "demoPass1", "Demo-Server") }
            rule.awaitText("MT5 CONNECTED")
        }
    }

    /**
     * The timestamp is Unix seconds minus ageS, sent as a string. For example, ageS = 25 * 3600
     * dates a signal 25 hours back.
     */
    private fun signal(id: Int, sym: String = "XAUUSD", ageS: Long = 0) = PortalStub.putSignal("KEY-1",
        TradeSignal(id, sym, "BUY", "BUY", null, 2300.0, 2400.0, null, null, "MT5",
            (System.currentTimeMillis() / 1000 - ageS).toString(), null))

    @Test
    fun startTradeRunsFloatingBotAndPlacesOrders() {
        // With overlay permission granted, START TRADE starts the service instead of showing the
        // permission dialog.
        ShadowSettings.setCanDrawOverlays(true)
        open()
        signal(41)
        rule.click("START TRADE")
        // Robolectric only records the started intent, so the service is built and created by hand
        // below to inspect its foreground notification.
        rule.settle { shadowOf(app).peekNextStartedService() != null }
        val intent = shadowOf(app).nextStartedService
        assertEquals(FloatingBotService::class.java.name, intent.component!!.className)
        val service = Robolectric.buildService(FloatingBotService::class.java, intent).create().get()
        assertEquals("Trading Bot", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        rule.awaitText("CONNECTED TO TRADE SERVER")
        rule.awaitText(">> TRADE 2/2 SUCCESSFUL: Buy XAUUSD.m")
        rule.settle { read(41) }
        assertTrue(logs().containsAll(listOf(">> Opening MT5", ">> Initializing.", ">> TRADE 1/2 SUCCESSFUL: Buy XAUUSD.m")))
        // One signal yields two orders, each at the configured lot.
        assertEquals(listOf("XAUUSD.m" to 0.05, "XAUUSD.m" to 0.05), MtApiStub.orders.map { it.symbol to it.volume })
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(2, notes.count { it.extras.getString("android.title") == "🎯 TRADE EXECUTED" })
        // Processed ids are stored as strings.
        rule.settle { prefs().getStringSet("processed_signals", null) == setOf("41") }

        // Drains earlier stop records, so the check after STOP TRADE sees only the stop that this
        // click causes.
        while (shadowOf(app).nextStoppedService != null) Unit
        // onNode needs exactly one match, so the click is narrowed to the STOP TRADE beside the
        // MT5 status.
        rule.onNode(hasText("STOP TRADE") and hasAnySibling(hasText("MT5 CONNECTED"))).performClick()
        rule.awaitText("START TRADE")
        assertEquals(FloatingBotService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        signal(42)
        // Once trading has stopped, a new signal must stay unread after 600 ms of real time.
        rule.idleFor(600)
        assertFalse(read(42))
    }

    @Test
    fun pollSkipsProcessedOldAndForeignSignalsAndHonoursMaxTrades() {
        // Signal 1 counts as already processed, so it is neither logged nor marked read.
        prefs().edit().putStringSet("processed_signals", setOf("1")).commit()
        open()
        // In order, the signals are already processed, 25 hours old, not allowed, traded twice,
        // and over the limit.
        signal(1); signal(2, ageS = 25 * 3600); signal(3, "EURUSD"); signal(4); signal(5)
        // This bypasses the button and its overlay check.
        vm.toggleTradeService()
        rule.settle { read(5) }
        val l = logs()
        assertTrue(l.containsAll(listOf("!! Signal too old: XAUUSD (#2)",
            "!! Signal ignored: EURUSD is not in allowed list", "!! Limit reached for XAUUSD.m (2/2)")))
        assertEquals(listOf(">> Detect Signal: BUY XAUUSD (#4)"), l.filter { it.contains("#1") || it.contains("#4") })
        assertEquals(2, MtApiStub.orders.size)
        // Signals 2 and 3 are marked read though skipped, and signal 1 is not.
        assertEquals(listOf(false, true, true, true), (1..4).map(::read))
    }

    @Test
    fun unlinkedAccountSkipsTrades() {
        open(linked = false)
        signal(7)
        vm.toggleTradeService()
        rule.settle { read(7) }
        assertTrue(">> Please link account in Metatrader." in logs())
        // The skip is logged twice, once per configured trade.
        assertEquals(2, logs().count { it == "!! MT5 not linked. Trade skipped." })
        assertTrue(MtApiStub.orders.isEmpty())
    }

    @Test
    fun failedOrderEndsBatch() {
        // A zero lot makes the first order fail.
        open(lot = "0")
        signal(8)
        vm.toggleTradeService()
        rule.settle { read(8) }
        assertEquals(listOf("!! MT5 Error: error: invalid volume"), logs().filter { it.startsWith("!!") })
        // A single ".. Params" line shows that the second order of the batch was never attempted.
        assertEquals(1, logs().count { it.startsWith(".. Params") })
        assertTrue(MtApiStub.orders.isEmpty())
    }

    @Test
    fun withoutOverlayPermissionAsksForIt() {
        // Overlay permission is not granted here, so the dialog appears instead.
        open(linked = false)
        rule.click("START TRADE")
        rule.awaitText("PERMISSION REQUIRED")
        assertTrue(rule.shows("Display over other apps", substring = true))
        // No service is started while permission is missing.
        assertNull(shadowOf(app).nextStartedService)
        rule.click("GRANT PERMISSION")
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
    }
}
