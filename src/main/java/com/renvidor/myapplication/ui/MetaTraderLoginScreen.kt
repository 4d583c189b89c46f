/*
 * Shows the form that links a trading account: login, password and server fields seeded from saved
 * values, a CONNECT button, and a card describing the account when a summary is present. Field
 * edits stay local until CONNECT sends them through onLogin. The card depends only on mtAccount,
 * so it does not follow what is typed.
 */
package com.renvidor.myapplication.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvidor.myapplication.api.AccountSummaryResponse

/**
 * onLogin receives login, password and server in that order. The saved values only seed the
 * fields.
 */
@Composable
fun MetaTraderLoginScreen(
    onLogin: (String, String, String) -> Unit,
    onBack: () -> Unit,
    savedLogin: String,
    savedPass: String,
    savedServer: String,
    mtAccount: AccountSummaryResponse?
) {
    val accent = MaterialTheme.colorScheme.primary
    // remember has no keys, so the saved values are read only on first composition. If savedLogin
    // changes while the screen is shown, the field keeps its old text.
    var login by remember { mutableStateOf(savedLogin) }
    var password by remember { mutableStateOf(savedPass) }
    var server by remember { mutableStateOf(savedServer) }

    val fieldColors = neonFieldColors()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text("METATRADER 5", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black, letterSpacing = 5.sp)
        Text("LINK YOUR TRADING ACCOUNT", color = accent, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 3.sp)
        Spacer(Modifier.height(8.dp))

        // The Number keyboard is only a hint. The field still accepts any text, and that text goes
        // to onLogin unchecked.
        OutlinedTextField(
            value = login,
            onValueChange = { login = it },
            label = { Text("LOGIN", fontWeight = FontWeight.Bold, letterSpacing = 2.sp) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            colors = fieldColors,
            shape = RoundedCornerShape(14.dp),
            modifier = Modifier.fillMaxWidth()
        )
        // The password is masked on screen only; the state holds plain text.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("PASSWORD", fontWeight = FontWeight.Bold, letterSpacing = 2.sp) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            colors = fieldColors,
            shape = RoundedCornerShape(14.dp),
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = server,
            onValueChange = { server = it },
            label = { Text("SERVER", fontWeight = FontWeight.Bold, letterSpacing = 2.sp) },
            singleLine = true,
            colors = fieldColors,
            shape = RoundedCornerShape(14.dp),
            modifier = Modifier.fillMaxWidth()
        )

        // Login and server are trimmed but the password is not, so " 5012 " is sent as "5012"
        // while spaces in a password are kept. CONNECT is never disabled, so each tap calls
        // onLogin again.
        Button(
            onClick = { onLogin(login.trim(), password, server.trim()) },
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = accent.copy(alpha = 0.2f)),
            border = BorderStroke(2.dp, accent)
        ) {
            Text("CONNECT", color = Color.White, fontWeight = FontWeight.ExtraBold, letterSpacing = 4.sp)
        }
        TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
            Text("BACK", color = Color.White.copy(alpha = 0.6f), fontWeight = FontWeight.Bold, letterSpacing = 3.sp)
        }

        // The account the repository last fetched with the saved token.
        mtAccount?.let {
            // Drawn only when mtAccount is not null. It appears below the buttons, inside the same
            // scroll.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(18.dp))
                    .border(1.dp, accent.copy(alpha = 0.5f), RoundedCornerShape(18.dp))
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text("CONNECTED ACCOUNT", color = Color(0xFF22C55E), fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 3.sp)
                // Shows the account's own fields, not the typed ones, so the card can differ from
                // the form.
                Text(it.login, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
                Text(it.name, color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(it.server, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
                // The leverage value fills the right side of the ratio, so 500 shows as LEVERAGE
                // 1:500.
                Text("LEVERAGE 1:${it.leverage}", color = accent, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
            }
        }
        // Adds bottom space so the card can scroll clear of the screen edge.
        Spacer(Modifier.height(40.dp))
    }
}
