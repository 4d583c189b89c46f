/*
 * Checks that the dashboard shows every item of the news file, and that a failed fetch leaves the
 * loaded list as it was.
 */
package com.renvidor.myapplication

import com.google.gson.Gson
import com.renvidor.myapplication.api.NewsItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Forex news on the dashboard; a failed fetch keeps the previous list. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NewsTest {
    @get:Rule
    val rule = appComposeRule()

    @Before
    fun setUp() = freshStart()

    private val vm get() = MainViewModel.INSTANCE

    @Test
    fun dashboardListsNewsItems() {
        val items = Gson().fromJson(File("stubs/forex_news.json").readText(), Array<NewsItem>::class.java)
        signedIn()
        launchApp()
        rule.awaitText(items.last().title)
        items.forEach {
            // Each item must show its title and a meta line joining currency, impact, date and
            // time.
            assertTrue(rule.shows(it.title) && rule.shows("${it.currency} · ${it.impact} · ${it.date} ${it.time}"))
        }
    }

    @Test
    fun failedFetchKeepsPreviousList() {
        vm.fetchForexNews()
        rule.settle { !vm.isFetchingNews }
        val before = vm.forexNews.toList()
        assertEquals(4, before.size)
        // Pointing stubs.dir at a missing directory makes the next fetch fail. setProperty returns
        // the old value, or null if there was none, for the restore below.
        val old = System.setProperty("stubs.dir", "/nonexistent")
        try {
            vm.fetchForexNews()
            rule.settle { !vm.isFetchingNews }
        } finally {
            // Restores or clears the property so that later fetches in the run read the usual
            // directory.
            if (old == null) System.clearProperty("stubs.dir") else System.setProperty("stubs.dir", old)
        }
        assertEquals(before, vm.forexNews.toList())
    }
}
