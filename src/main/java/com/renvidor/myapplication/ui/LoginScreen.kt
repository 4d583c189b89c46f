/*
 * Renders the member sign-in page with mentor ID and email fields. The typed values stay in local
 * remembered state until SIGN IN passes them to onLogin. The caller runs the check and feeds back
 * isLoading, which locks the fields and button, and error, which is shown under the fields.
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * error and isLoading are owned by the caller; this screen only reads them.
 */
@Composable
fun LoginScreen(
    onLogin: (mentorId: String, email: String) -> Unit,
    onBack: () -> Unit,
    error: String,
    isLoading: Boolean
) {
    val accent = MaterialTheme.colorScheme.primary
    // Kept untrimmed: unlike the licence dialog, onLogin gets exactly what was typed, spaces
    // included.
    var mentorId by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }

    val fieldColors = neonFieldColors()

    // Scrolls so the fields and button stay reachable on short screens. The fixed spacers at top
    // and bottom provide the margins.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Spacer(Modifier.height(40.dp))
        MobiLogo(size = 96.dp, cornerRadius = 20.dp)
        Spacer(Modifier.height(24.dp))
        Text("MEMBER LOGIN", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black, letterSpacing = 6.sp)
        Spacer(Modifier.height(8.dp))
        Text("ENTER YOUR MENTOR ID AND EMAIL", color = accent, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 3.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(32.dp))

        // Disabled while isLoading, so the values cannot change while a check using them is
        // running.
        OutlinedTextField(
            value = mentorId,
            onValueChange = { mentorId = it },
            label = { Text("MENTOR ID", fontWeight = FontWeight.Bold, letterSpacing = 2.sp) },
            singleLine = true,
            enabled = !isLoading,
            colors = fieldColors,
            shape = RoundedCornerShape(14.dp),
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("EMAIL", fontWeight = FontWeight.Bold, letterSpacing = 2.sp) },
            singleLine = true,
            enabled = !isLoading,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            colors = fieldColors,
            shape = RoundedCornerShape(14.dp),
            modifier = Modifier.fillMaxWidth()
        )

        // isNotBlank hides a message of only spaces as well as an empty one. The spacer sits
        // inside the check, so no gap is left when there is no error.
        if (error.isNotBlank()) {
            Spacer(Modifier.height(16.dp))
            Text(error, color = Color(0xFFFF454D), fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        }

        Spacer(Modifier.height(32.dp))
        // Disabled during loading, which also blocks a second submit while the first is pending.
        // The disabled container keeps a dimmer accent tint.
        Button(
            onClick = { onLogin(mentorId, email) },
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth().height(58.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = accent.copy(alpha = 0.2f),
                disabledContainerColor = accent.copy(alpha = 0.1f)
            ),
            border = BorderStroke(2.dp, accent)
        ) {
            // While the check runs the label is replaced by a spinner.
            if (isLoading) {
                // Sized to 24dp so the spinner fits inside the 58dp button without changing its
                // height.
                CircularProgressIndicator(color = accent, strokeWidth = 2.dp, modifier = Modifier.size(24.dp))
            } else {
                Text("SIGN IN", color = Color.White, fontWeight = FontWeight.ExtraBold, fontSize = 15.sp, letterSpacing = 4.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        // BACK stays enabled while loading, so the user can leave during a check.
        TextButton(onClick = onBack) {
            Text("BACK", color = Color.White.copy(alpha = 0.6f), fontWeight = FontWeight.Bold, letterSpacing = 3.sp)
        }
        Spacer(Modifier.height(40.dp))
    }
}
