/*
 * Polls a subscription check until it passes, then announces the result. onStartCommand reads the
 * email and mentor id extras and starts a loop on the IO scope. Every 10 seconds the loop asks
 * AppRepository.INSTANCE. On success it sends a notification, broadcasts SUBSCRIPTION_VERIFIED and
 * stops the service, and onDestroy then cancels the scope.
 */
package com.renvidor.myapplication

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.renvidor.myapplication.data.AppRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Background service that polls to check if subscription has been verified.
 */
class SubscriptionVerificationService : Service() {

    /**
     * SupervisorJob keeps one failed loop from cancelling the scope for later launches.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var verificationJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or extra becomes empty, and polling is then skipped.
        val email = intent?.getStringExtra("email") ?: ""
        val mentorId = intent?.getStringExtra("mentor_id") ?: ""

        if (email.isNotEmpty() && mentorId.isNotEmpty()) {
            startPolling(mentorId, email)
        }

        // After a kill, the system may restart the service with a null intent, which starts no
        // polling.
        return START_STICKY
    }

    private fun startPolling(mentorId: String, email: String) {
        // Cancelling first keeps a single loop running even when the service is started again.
        verificationJob?.cancel()
        verificationJob = serviceScope.launch {
            while (isActive) {
                Log.d("VerificationService", "Polling subscription for $email")

                // The repository is read on each pass, so a null instance only waits another
                // cycle.
                val repository = AppRepository.INSTANCE
                if (repository != null && repository.checkSubscription(mentorId, email)) {
                    Log.d("VerificationService", "Subscription verified!")
                    repository.sendNotification(
                        "✅ Access Activated",
                        "Your TradeNest EA access is now active. Welcome aboard!"
                    )
                    broadcastSuccess()
                    stopSelf()
                    return@launch
                }

                delay(10000)
            }
        }
    }

    private fun broadcastSuccess() {
        val intent = Intent("com.renvidor.myapplication.SUBSCRIPTION_VERIFIED")
        sendBroadcast(intent)
    }

    override fun onDestroy() {
        verificationJob?.cancel()
        serviceScope.cancel()
        super.onDestroy()
    }
}
