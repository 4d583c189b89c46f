/*
 * Depending on the flag, either starts the bot through the activity with the overlay-permission
 * and screen states, or stops FloatingBotService.
 */
package com.renvidor.myapplication

import android.content.Intent
import androidx.compose.runtime.MutableState

internal suspend fun stopOrStartTradeService(
    activity: MainActivity,
    isTradeServiceRunning: Boolean,
    hasOverlayPermission: MutableState<Boolean>,
    currentScreen: MutableState<String>
) {
    if (isTradeServiceRunning) activity.startBot(hasOverlayPermission, currentScreen) else {
        val intent = Intent(activity, FloatingBotService::class.java)
        // stopService finds the service by the intent's class, and the action travels along on the
        // same intent.
        intent.action = "STOP_SERVICE"
        activity.stopService(intent)
    }
}
