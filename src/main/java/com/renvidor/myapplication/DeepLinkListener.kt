/*
 * Suspends while collecting the view model's deep link events, and hands each event to a
 * DeepLinkCollector built over the given sign-in state holders.
 */
package com.renvidor.myapplication

import androidx.compose.runtime.MutableState

suspend fun deepLinkListener(activity: MainActivity, authStep: MutableState<String>, pendingEmail: MutableState<String>, pendingMentorId: MutableState<String>, showSubscriptionPopup: MutableState<Boolean>) {
            activity.mainViewModel.deepLinkEvent.collect(DeepLinkCollector(activity, authStep, pendingEmail, pendingMentorId, showSubscriptionPopup))
        }
