/*
 * Handles each incoming deep link URI. When the text of a URI contains "success", it repeats the
 * subscription check for a sign-in that is still pending. If that check passes, it finishes
 * sign-in and hides the popup. The state holders are read again on each emission.
 */
package com.renvidor.myapplication

import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class DeepLinkCollector(private val activity: MainActivity, private val authStep: MutableState<String>, private val pendingEmail: MutableState<String>, private val pendingMentorId: MutableState<String>, private val showSubscriptionPopup: MutableState<Boolean>) : FlowCollector<Uri> {
    override suspend fun emit(value: Uri) {
        // This is a substring test on the whole URI string, so the word may appear anywhere in it.
        if (value.toString().contains("success")) {
            Log.d("MainActivity", "Payment success deep link received")
            val currentAuthStep = authStep.value
            // Only re-check when sign-in is still pending and an email is known
            if (currentAuthStep != "done" && pendingEmail.value.isNotEmpty()) {
                val repository = activity.repository
                val currentPendingMentorId = pendingMentorId.value
                val currentPendingEmail = pendingEmail.value
                val success = repository.checkSubscription(currentPendingMentorId, currentPendingEmail)
                if (success) {
                    authStep.value = "done"
                    showSubscriptionPopup.value = false
                }
            }
        }
    }
}
