/*
 * Compose disposal handle that detaches a lifecycle observer and unregisters a broadcast receiver
 * from the activity.
 */
package com.renvidor.myapplication

import android.content.BroadcastReceiver
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

class ReceiverDisposable(
    private val activity: MainActivity,
    private val observer: LifecycleEventObserver,
    private val receiver: BroadcastReceiver
) : DisposableEffectResult {
    override fun dispose() {
        activity.lifecycle.removeObserver(observer)
        // unregisterReceiver throws for a receiver that is not registered, so dispose should run
        // once, after registration.
        activity.unregisterReceiver(receiver)
    }
}
