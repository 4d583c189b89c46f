/*
 * Copies whether an MT account summary is present into the view model's connection flag, and logs
 * the account name when one exists.
 */
package com.renvidor.myapplication

import android.util.Log
import androidx.compose.runtime.State
import com.renvidor.myapplication.api.AccountSummaryResponse

suspend fun mtAccountDetected(activity: MainActivity, mtAccount: State<AccountSummaryResponse?>) {
            activity.mainViewModel.isMTAccountConnected = mtAccount.value != null
            if (mtAccount.value != null) {
                Log.d("MainActivity", "MT5 Account detected: ${mtAccount.value?.name}")
            }
        }
