/*
 * Checks the subscription for a mentor and email, and only logs a warning when the check returns
 * false.
 */
package com.renvidor.myapplication

internal suspend fun checkBackgroundSubscription(
    repository: com.renvidor.myapplication.data.AppRepository,
    mentorId: String,
    email: String
) {
    val ok = repository.checkSubscription(mentorId, email)
    if (!ok) {
        android.util.Log.w("MainViewModel", "Background subscription check failed.")
    }
}
