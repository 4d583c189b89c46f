/*
 * Switches the current screen to quotes when the view model requests it, then clears that request
 * so it fires only once.
 */
package com.renvidor.myapplication

import androidx.compose.runtime.MutableState

suspend fun quotesPageReset(activity: MainActivity, currentScreen: MutableState<String>) {
        if (activity.mainViewModel.showQuotesPage) {
            currentScreen.value = "quotes"
            activity.mainViewModel.showQuotesPage = false
        }
    }
