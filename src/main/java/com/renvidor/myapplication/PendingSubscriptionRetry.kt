/*
 * Runs the subscription check again with the mentor ID and email that the failed login check
 * saved.
 */
package com.renvidor.myapplication

import android.widget.Toast

import androidx.compose.runtime.MutableState

suspend fun MainActivity.retryPendingSubscription(
    pendingMentorId: MutableState<String>,
    pendingEmail: MutableState<String>,
    showSubscriptionPopup: MutableState<Boolean>,
    authStep: MutableState<String>
) {
    // Reads the pending values set by checkSubscriptionAndSignIn, so that check must run first.
    val active = repository.checkSubscription(pendingMentorId.value, pendingEmail.value)
    if (active) {
        showSubscriptionPopup.value = false
        // "done" is the same final auth step that the login check and the broadcast receiver set.
        authStep.value = "done"
    } else {
        Toast.makeText(this, "Still inactive. Please wait a moment for payment processing.", Toast.LENGTH_LONG).show()
    }
}
