/*
 * Shows a full-screen notice asking the user to allow drawing over other apps, which the floating
 * bot window needs. It checks nothing itself and has one action: GRANT PERMISSION calls
 * onOpenSettings. The caller decides what to open and when this screen is shown.
 */
package com.renvidor.myapplication.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no state; finding out whether the permission is now granted is left to the caller.
 */
@Composable
fun OverlayPermissionScreen(onOpenSettings: () -> Unit) {
    val accent = MaterialTheme.colorScheme.primary

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // The top and bottom spacers give margins inside the scroll, which keeps the button
        // reachable when the text is large.
        Spacer(Modifier.height(60.dp))
        // contentDescription is null, so accessibility services skip the icon and read the text
        // that follows.
        Icon(Icons.Filled.Warning, contentDescription = null, tint = accent, modifier = Modifier.size(56.dp))
        Spacer(Modifier.height(24.dp))
        Text("PERMISSION REQUIRED", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black, letterSpacing = 4.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(16.dp))
        // Asks the user to start the bot again, because nothing on this screen resumes it after
        // the setting changes.
        Text(
            "The floating trading bot runs on top of other apps, such as MetaTrader. " +
                "Allow \"Display over other apps\" for this app in the system settings, then start the bot again.",
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 13.sp,
            lineHeight = 20.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(40.dp))
        // The button has no enabled flag, so every tap calls onOpenSettings again.
        Button(
            onClick = onOpenSettings,
            modifier = Modifier.fillMaxWidth().height(58.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = accent.copy(alpha = 0.2f)),
            border = BorderStroke(2.dp, accent)
        ) {
            Text("GRANT PERMISSION", color = Color.White, fontWeight = FontWeight.ExtraBold, fontSize = 15.sp, letterSpacing = 3.sp)
        }
        Spacer(Modifier.height(40.dp))
    }
}
