/*
 * Runs the floating bot as a foreground service that puts a Compose trade log console into a
 * system overlay window above other apps. onCreate restores empty saved state, moves the service's
 * own lifecycle to CREATED, posts the ongoing notification, adds the overlay and then moves to
 * RESUMED. onDestroy moves to DESTROYED and removes the window. The console's close button and a
 * STOP_SERVICE start intent both end the service through stopSelf.
 */
package com.renvidor.myapplication

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.WindowManager
import androidx.compose.ui.platform.ComposeView
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.renvidor.myapplication.ui.TradeLogConsole
import com.renvidor.myapplication.ui.theme.MyApplicationTheme

/**
 * Foreground service that shows the floating bot: the live trade log console drawn over other
 * apps. A ComposeView outside an activity needs its own lifecycle and saved-state owner.
 */
class FloatingBotService : Service(), LifecycleOwner, SavedStateRegistryOwner {

    /**
     * Driven by hand from onCreate and onDestroy, because a Service has no lifecycle that Compose
     * can observe.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)
    private val savedStateController = SavedStateRegistryController.create(this)
    /**
     * Set only after addView succeeds, so onDestroy removes the window only when one was added.
     */
    private var overlayView: ComposeView? = null

    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val savedStateRegistry: SavedStateRegistry get() = savedStateController.savedStateRegistry

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Restore runs with no bundle before ON_CREATE is dispatched, while the lifecycle is still
        // in the initial state the controller expects.
        savedStateController.performRestore(null)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        startForeground(NOTIFICATION_ID, buildNotification())
        showOverlay()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeated start reaches only this method, not onCreate, so it never adds a second
        // overlay. START_NOT_STICKY keeps the system from recreating the service after it is
        // killed.
        if (intent?.action == "STOP_SERVICE") stopSelf()
        return START_NOT_STICKY
    }

    private fun buildNotification(): android.app.Notification {
        val channelId = "floating_bot_channel"
        // Notification channels exist only from Android O. Creating the same id again on a later
        // start leaves the existing channel in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(NotificationChannel(channelId, "Trading Bot", NotificationManager.IMPORTANCE_LOW))
        }
        return NotificationCompat.Builder(this, channelId)
            .setContentTitle("Trading Bot")
            .setContentText("Trading bot is running")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
    }

    private fun showOverlay() {
        val model = MainViewModel.INSTANCE
        val view = ComposeView(this).apply {
            // Both owners must be set before addView, because ComposeView looks them up when it is
            // attached to the window.
            setViewTreeLifecycleOwner(this@FloatingBotService)
            setViewTreeSavedStateRegistryOwner(this@FloatingBotService)
            setContent {
                MyApplicationTheme(model.themeColor) {
                    // Closing the console stops the service, and its onDestroy then removes this
                    // view.
                    TradeLogConsole(model.selectedEA, model.tradeLogs, onClose = { stopSelf() })
                }
            }
        }
        // The window wraps the console and is pinned top-start. FLAG_NOT_FOCUSABLE means it takes
        // no key input, and touches outside it reach the app underneath. The overlay type needs
        // the display-over-other-apps permission.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.START }
        (getSystemService(WINDOW_SERVICE) as WindowManager).addView(view, params)
        overlayView = view
    }

    override fun onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        overlayView?.let { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it) }
        overlayView = null
        super.onDestroy()
    }

    companion object {
        /**
         * startForeground rejects an id of zero. The same id names the ongoing notification while
         * the service runs.
         */
        private const val NOTIFICATION_ID = 7
    }
}
