/*
 * Tries an MT5 login through the repository and reports the result only as a short success or
 * failure toast.
 */
package com.renvidor.myapplication

import android.widget.Toast

internal suspend fun connectToMetaTrader(
    activity: MainActivity,
    user: String,
    pass: String,
    server: String
) {
    val ok = activity.repository.connectMetaTrader(user, pass, server)
    Toast.makeText(activity, if (ok) "Connected to MT5" else "Connection failed", Toast.LENGTH_SHORT).show()
}
