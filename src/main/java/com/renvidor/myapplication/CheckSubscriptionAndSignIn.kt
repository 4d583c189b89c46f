/*
 * Re-checks the subscription for the pending mentor id and email. Only when the repository reports
 * success does it close the popup and mark sign-in done.
 */
package com.renvidor.myapplication

import androidx.compose.runtime.MutableState

suspend fun checkSubscriptionAndSignIn(activity: MainActivity, pendingMentorId: MutableState<String>, pendingEmail: MutableState<String>, showSubscriptionPopup: MutableState<Boolean>, authStep: MutableState<String>) {
                        val success = activity.repository.checkSubscription(pendingMentorId.value, pendingEmail.value)
                        // On failure no state changes, so the popup stays open.
                        if (success) {
                            showSubscriptionPopup.value = false
                            authStep.value = "done"
                        }
                    }
