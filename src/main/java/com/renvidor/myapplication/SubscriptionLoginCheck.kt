/*
 * Runs the login subscription check with a loading flag set around it. An active subscription
 * finishes auth. Otherwise the inputs are kept, the subscription popup opens and an error message
 * is set.
 */
package com.renvidor.myapplication

import androidx.compose.runtime.MutableState

suspend fun MainActivity.checkSubscriptionAndSignIn(
    mentorId: String,
    email: String,
    loginLoading: MutableState<Boolean>,
    authStep: MutableState<String>,
    pendingEmail: MutableState<String>,
    pendingMentorId: MutableState<String>,
    showSubscriptionPopup: MutableState<Boolean>,
    loginError: MutableState<String>
) {
    loginLoading.value = true
    val active = repository.checkSubscription(mentorId, email)
    if (active) {
        authStep.value = "done"
    } else {
        // Kept so that retryPendingSubscription can repeat the check without the user typing the
        // details again.
        pendingEmail.value = email
        pendingMentorId.value = mentorId
        showSubscriptionPopup.value = true
        loginError.value = "Subscription not active. Please activate your access."
    }
    loginLoading.value = false
}
