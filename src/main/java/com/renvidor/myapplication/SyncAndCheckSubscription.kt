/*
 * Syncs the MT account first. It then checks the subscription only when a non-blank email is
 * saved, using an empty mentor id if none is saved.
 */
package com.renvidor.myapplication

suspend fun syncAndCheckSubscription(activity: MainActivity, savedEmail: String?, savedMentorId: String?) {
            activity.repository.syncMTAccount()
            if (savedEmail != null && savedEmail.isNotBlank()) {
                activity.repository.checkSubscription(savedMentorId ?: "", savedEmail)
            }
        }
