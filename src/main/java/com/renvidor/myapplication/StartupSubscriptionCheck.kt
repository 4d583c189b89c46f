/*
 * At startup, re-checks the subscription only when sign-in is done and a non-blank email is saved.
 * The returned result is ignored.
 */
package com.renvidor.myapplication

import android.util.Log
import androidx.compose.runtime.MutableState

suspend fun startupSubscriptionCheck(savedEmail: String?, activity: MainActivity, authStep: MutableState<String>, savedMentorId: String?) {
            val currentAuthStep = authStep.value
            if (currentAuthStep == "done" && savedEmail != null && savedEmail.isNotBlank()) {
                Log.d("MainActivity", "Performing background startup subscription check for $savedEmail")
                // A null mentor id is passed as an empty string.
                activity.repository.checkSubscription(savedMentorId ?: "", savedEmail)
            }
        }
