/*
 * Lists each symbol available to the EA as a card where the user sets a lot size and a maximum
 * trade count. finalSymbolsList decides which cards appear, and selectedSymbols supplies saved
 * settings, matched by name. SAVE and REMOVE only call back with the symbol name, so a card shows
 * its new state once the caller passes an updated selectedSymbols list back in.
 */
package com.renvidor.myapplication.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvidor.myapplication.models.ConfiguredSymbol

/**
 * finalSymbolsList decides which cards appear; selectedSymbols only supplies stored values for
 * them.
 */
@Composable
fun QuotesScreen(
    selectedSymbols: List<ConfiguredSymbol>,
    finalSymbolsList: List<String>,
    onUpdateLocal: (String, String, Int) -> Unit,
    onRemoveLocal: (String) -> Unit,
    onBack: () -> Unit
) {
    val accent = MaterialTheme.colorScheme.primary

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("QUOTES", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black, letterSpacing = 6.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = onBack) {
                Text("BACK", color = Color.White.copy(alpha = 0.6f), fontWeight = FontWeight.Bold, letterSpacing = 3.sp)
            }
        }
        Text("LOT AND MAX TRADES PER SYMBOL", color = accent, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 3.sp)

        // For an empty list only this note is shown, and the forEach below draws nothing.
        if (finalSymbolsList.isEmpty()) {
            Text("No symbols for this EA", color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
        }

        // Each name gets one card, and its callbacks bind the name so the card reports only the
        // values it edits. If selectedSymbols holds two entries with the same name, the first
        // wins. Entries whose name is not in finalSymbolsList get no card, and a name listed twice
        // draws two cards for the same symbol.
        finalSymbolsList.forEach { name ->
            QuoteSymbolCard(
                name = name,
                configured = selectedSymbols.firstOrNull { it.name == name },
                onSave = { lot, count -> onUpdateLocal(name, lot, count) },
                onRemove = { onRemoveLocal(name) }
            )
        }
        Spacer(Modifier.height(40.dp))
    }
}

/**
 * Edits one symbol; its field text stays local until SAVE.
 */
@Composable
private fun QuoteSymbolCard(
    name: String,
    configured: ConfiguredSymbol?,
    onSave: (String, Int) -> Unit,
    onRemove: () -> Unit
) {
    val accent = MaterialTheme.colorScheme.primary
    val green = Color(0xFF22C55E)
    // Keyed on the saved entry, so the fields show the stored values again after a save or remove.
    var lot by remember(name, configured) { mutableStateOf(configured?.lotSize ?: "0.01") }
    // An unconfigured symbol starts at lot 0.01 and one trade. The count is held as text so the
    // field can be edited freely.
    var maxTrades by remember(name, configured) { mutableStateOf((configured?.maxTrades ?: 1).toString()) }

    val fieldColors = neonFieldColors()

    // A green border marks a saved symbol, and a faint accent border marks an unsaved one.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(18.dp))
            .border(1.dp, if (configured != null) green.copy(alpha = 0.6f) else accent.copy(alpha = 0.3f), RoundedCornerShape(18.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(name, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp, modifier = Modifier.weight(1f))
            Text(
                if (configured != null) "ACTIVE" else "NOT SET",
                color = if (configured != null) green else Color.White.copy(alpha = 0.4f),
                fontSize = 10.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 2.sp
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The lot stays text all the way to onSave. The Decimal keyboard is only a hint, so
            // nothing here checks that the value is a number.
            OutlinedTextField(
                value = lot,
                onValueChange = { lot = it },
                label = { Text("LOT", fontWeight = FontWeight.Bold, letterSpacing = 2.sp) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                colors = fieldColors,
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.weight(1f)
            )
            OutlinedTextField(
                value = maxTrades,
                onValueChange = { maxTrades = it },
                label = { Text("MAX TRADES", fontWeight = FontWeight.Bold, letterSpacing = 2.sp) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                colors = fieldColors,
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.weight(1f)
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Max trades falls back to 1 when it does not parse as a whole number: " 3 " gives 3,
            // while "2.5" or "abc" give 1. The lot is only trimmed, so " 0.05 " is sent as "0.05".
            Button(
                onClick = { onSave(lot.trim(), maxTrades.trim().toIntOrNull() ?: 1) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accent.copy(alpha = 0.2f)),
                border = BorderStroke(1.5.dp, accent)
            ) {
                Text("SAVE", color = Color.White, fontWeight = FontWeight.ExtraBold, letterSpacing = 3.sp)
            }
            // REMOVE is offered only for a saved symbol. With nothing stored, SAVE takes the full
            // row width.
            if (configured != null) {
                OutlinedButton(
                    onClick = onRemove,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, Color(0xFFFF454D).copy(alpha = 0.6f))
                ) {
                    Text("REMOVE", color = Color(0xFFFF454D), fontWeight = FontWeight.ExtraBold, letterSpacing = 3.sp)
                }
            }
        }
    }
}
