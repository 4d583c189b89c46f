/*
 * Delegates loading the custom background to the activity's view model.
 */
package com.renvidor.myapplication

suspend fun loadCustomBackground(activity: MainActivity) {
            activity.mainViewModel.loadCustomBackground()
        }
