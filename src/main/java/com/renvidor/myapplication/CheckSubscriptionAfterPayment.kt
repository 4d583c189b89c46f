/*
 * Re-checks the subscription for the pending mentor and email after a payment. When the
 * subscription is active, it closes the popup and marks the auth step done. Otherwise it shows a
 * long toast asking the user to wait.
 */
package com.renvidor.myapplication

import android.widget.Toast

internal suspend fun checkSubscriptionAfterPayment(
    activity: MainActivity,
    pendingMentorId: androidx.compose.runtime.MutableState<String>,
    pendingEmail: androidx.compose.runtime.MutableState<String>,
    showSubscriptionPopup: androidx.compose.runtime.MutableState<Boolean>,
    authStep: androidx.compose.runtime.MutableState<String>
) {
    // Reads the pending states' values at call time, so they must be set before this runs.
    val isActive = activity.repository.checkSubscription(
        pendingMentorId.value,
        pendingEmail.value
    )
    if (isActive) {
        showSubscriptionPopup.value = false
        authStep.value = "done"
    } else {
        Toast.makeText(
            activity,
            "Still inactive. Please wait a moment for payment processing.",
            Toast.LENGTH_LONG
        ).show()
    }
}
