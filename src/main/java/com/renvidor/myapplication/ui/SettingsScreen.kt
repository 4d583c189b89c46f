package com.renvidor.myapplication.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvidor.myapplication.MainViewModel
import com.renvidor.myapplication.data.AppRepository
import com.renvidor.myapplication.ui.theme.ThemeConfig

@Composable
fun SettingsScreen(viewModel: MainViewModel, onActivate: () -> Unit) {
    val accent = MaterialTheme.colorScheme.primary

    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { viewModel.setCustomBackground(it.toString(), false) }
    }
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { viewModel.setCustomBackground(it.toString(), true) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("SETTINGS", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black, letterSpacing = 6.sp)
        Spacer(Modifier.height(8.dp))

        SettingsSectionTitle("ACCENT COLOUR")
        ThemeConfig.map.forEach { (name, color) ->
            val selected = viewModel.themeColor == color
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (selected) color.copy(alpha = 0.12f) else Color.Black.copy(alpha = 0.6f))
                    .border(1.dp, if (selected) color else color.copy(alpha = 0.3f), RoundedCornerShape(14.dp))
                    .clickable {
                        viewModel.themeColor = color
                        AppRepository.INSTANCE?.saveThemeName(name)
                    }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Box(Modifier.size(20.dp).background(color, CircleShape))
                Text(name, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp, modifier = Modifier.weight(1f))
                if (selected) {
                    Icon(Icons.Filled.Check, contentDescription = "Selected", tint = color, modifier = Modifier.size(20.dp))
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        SettingsSectionTitle("INTERFACE MODE")
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            listOf("CARD" to "card", "LIST" to "list").forEach { (label, mode) ->
                SettingsOptionChip(label, selected = viewModel.interfaceMode == mode, modifier = Modifier.weight(1f)) {
                    viewModel.interfaceMode = mode
                    AppRepository.INSTANCE?.saveInterfaceMode(mode)
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        SettingsSectionTitle("BACKGROUND")
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            listOf("ROBOT" to "robot", "CUSTOM" to "custom", "SOLID" to "solid").forEach { (label, mode) ->
                SettingsOptionChip(label, selected = viewModel.backgroundMode == mode, modifier = Modifier.weight(1f)) {
                    viewModel.backgroundMode = mode
                    AppRepository.INSTANCE?.saveBackgroundMode(mode)
                }
            }
        }

        // The picked file is only used in custom mode; the other modes ignore it.
        if (viewModel.backgroundMode == "custom") {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedButton(
                    onClick = { imagePicker.launch("image/*") },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(1.dp, accent.copy(alpha = 0.5f))
                ) {
                    Text("PICK IMAGE", color = accent, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
                }
                OutlinedButton(
                    onClick = { videoPicker.launch("video/*") },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(1.dp, accent.copy(alpha = 0.5f))
                ) {
                    Text("PICK VIDEO", color = accent, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
                }
            }
            viewModel.customBgUri?.let { uri ->
                Text(
                    (if (viewModel.customBgIsVideo) "VIDEO: " else "IMAGE: ") + uri,
                    color = Color.White.copy(alpha = 0.6f),
                    fontSize = 11.sp
                )
            }
        }

        Spacer(Modifier.height(8.dp))
        SettingsSectionTitle("NEON BRIGHTNESS")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Slider(
                value = viewModel.neonBrightness,
                onValueChange = { viewModel.neonBrightness = it },
                valueRange = 0f..1f,
                colors = SliderDefaults.colors(thumbColor = accent, activeTrackColor = accent),
                modifier = Modifier.weight(1f)
            )
            Text(
                "${(viewModel.neonBrightness * 100).toInt()}%",
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 12.dp)
            )
        }

        Spacer(Modifier.height(16.dp))
        Button(
            onClick = onActivate,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = accent.copy(alpha = 0.2f)),
            border = BorderStroke(2.dp, accent)
        ) {
            Text("ACTIVATE LICENSE", color = Color.White, fontWeight = FontWeight.ExtraBold, letterSpacing = 3.sp)
        }
        Spacer(Modifier.height(40.dp))
    }
}

@Composable
private fun SettingsSectionTitle(text: String) {
    Text(text, color = MaterialTheme.colorScheme.primary, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 3.sp)
}

@Composable
private fun SettingsOptionChip(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val accent = MaterialTheme.colorScheme.primary
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier = modifier
            .clip(shape)
            .background(if (selected) accent.copy(alpha = 0.2f) else Color.Black.copy(alpha = 0.6f))
            .border(1.dp, if (selected) accent else accent.copy(alpha = 0.25f), shape)
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            label,
            color = if (selected) accent else Color.White.copy(alpha = 0.7f),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 2.sp
        )
    }
}
