/*
 * Shows a modal dialog where the user types a licence key. The typed text lives only in this
 * dialog's remembered state. ACTIVATE hands the trimmed key to onActivate, while CLOSE, the back
 * button or a tap outside call onClose. The dialog never hides itself; the caller removes it from
 * composition.
 */
package com.renvidor.myapplication.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun LicenseKeyDialog(onActivate: (String) -> Unit, onClose: () -> Unit) {
    val accent = MaterialTheme.colorScheme.primary
    // Starts empty each time the dialog enters composition, because remember keeps the text only
    // while the dialog is shown.
    var key by remember { mutableStateOf("") }

    // The card sets its own width: a text field in a platform-width dialog never settles in
    // Robolectric at widths above 320dp (robolectric/robolectric#8460).
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The outer horizontal padding comes before the background, so the black card sits 24dp in
        // from each screen edge. The second padding spaces the content inside the border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .background(Color.Black, RoundedCornerShape(22.dp))
                .border(1.5.dp, accent.copy(alpha = 0.6f), RoundedCornerShape(22.dp))
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text("ACTIVATE EA", color = accent, fontSize = 16.sp, fontWeight = FontWeight.Black, letterSpacing = 3.sp)
            Text(
                "Enter the licence key you received for your EA.",
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
            OutlinedTextField(
                value = key,
                onValueChange = { key = it },
                label = { Text("LICENSE KEY", fontWeight = FontWeight.Bold, letterSpacing = 2.sp) },
                singleLine = true,
                colors = neonFieldColors(),
                shape = RoundedCornerShape(14.dp),
                modifier = Modifier.fillMaxWidth()
            )
            // Only surrounding spaces are removed, so "  AB 12  " becomes "AB 12". No length or
            // format check is made before onActivate is called.
            Button(
                onClick = { onActivate(key.trim()) },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accent.copy(alpha = 0.2f)),
                border = BorderStroke(1.5.dp, accent)
            ) {
                Text("ACTIVATE", color = Color.White, fontWeight = FontWeight.ExtraBold, letterSpacing = 3.sp)
            }
            // Uses the same callback as dismissing the dialog, so both paths close it the same
            // way.
            TextButton(onClick = onClose) {
                Text("CLOSE", color = Color.White.copy(alpha = 0.6f), fontWeight = FontWeight.Bold, letterSpacing = 3.sp)
            }
        }
    }
}
