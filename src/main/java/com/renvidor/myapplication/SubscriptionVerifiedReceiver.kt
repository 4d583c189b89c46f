/*
 * Handles a subscription-verified broadcast by closing the subscription popup and marking auth as
 * done, the same result as a successful retry.
 */
package com.renvidor.myapplication

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

class SubscriptionVerifiedReceiver(
    private val showSubscriptionPopup: MutableState<Boolean>,
    private val authStep: MutableState<String>
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Any other action, or a null intent, leaves the state unchanged.
        if (intent?.action == "com.renvidor.myapplication.SUBSCRIPTION_VERIFIED") {
            showSubscriptionPopup.value = false
            authStep.value = "done"
        }
    }
}
