/*
 * Draws the app's navigation drawer: a scrollable column of bordered entries, a switch for the
 * hero image, and action entries. All state comes from the caller, and each tap only calls back.
 * Every entry except STOP TRADE ends by calling onClose, so the drawer shuts after acting.
 */
package com.renvidor.myapplication.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * currentScreen is matched against the screen keys below to highlight one entry.
 * isTradeServiceRunning decides whether STOP TRADE appears.
 */
@Composable
fun AppSidebar(
    currentScreen: String,
    onNavigate: (String) -> Unit,
    hideHero: Boolean,
    onToggleHide: (Boolean) -> Unit,
    onOpenActivate: () -> Unit,
    onOpenChartAnalyzer: () -> Unit,
    onClose: () -> Unit,
    isTradeServiceRunning: Boolean,
    onStopTrade: () -> Unit
) {
    val accent = MaterialTheme.colorScheme.primary

    ModalDrawerSheet(drawerContainerColor = Color.Black) {
        // Scrolls so the lower entries stay reachable on short screens. spacedBy puts 8dp between
        // every child, spacers included.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("MENU", color = accent, fontSize = 20.sp, fontWeight = FontWeight.Black, letterSpacing = 4.sp)
            Spacer(Modifier.height(12.dp))

            // Each navigation entry also closes the drawer.
            listOf(
                "DASHBOARD" to "dashboard",
                "SETTINGS" to "settings",
                "METATRADER" to "metatrader",
                "QUOTES" to "quotes"
            ).forEach { (label, screen) ->
                AppSidebarEntry(label, selected = currentScreen == screen) {
                    // The key, not the label, goes to onNavigate, so tapping SETTINGS sends
                    // "settings". An entry is highlighted only on an exact match, so a
                    // currentScreen of "chart" highlights none.
                    onNavigate(screen)
                    onClose()
                }
            }

            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, accent.copy(alpha = 0.2f), RoundedCornerShape(14.dp))
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "HIDE HERO IMAGE",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 2.sp,
                    modifier = Modifier.weight(1f)
                )
                // The switch keeps no state of its own. It shows hideHero and hands the new value
                // to onToggleHide, so it flips only when the caller passes the changed value back
                // in.
                Switch(
                    checked = hideHero,
                    onCheckedChange = onToggleHide,
                    colors = SwitchDefaults.colors(
                        checkedTrackColor = accent,
                        checkedThumbColor = Color.Black
                    )
                )
            }
            Spacer(Modifier.height(8.dp))

            // Action entries are never highlighted, because selected is fixed to false.
            AppSidebarEntry("ACTIVATE", selected = false) {
                onOpenActivate()
                onClose()
            }
            AppSidebarEntry("CHART ANALYZER", selected = false) {
                onOpenChartAnalyzer()
                onClose()
            }
            // STOP TRADE does not call onClose, so the drawer stays open. The entry disappears
            // once the caller reports the service stopped.
            if (isTradeServiceRunning) {
                AppSidebarEntry("STOP TRADE", selected = false, color = Color(0xFFFF454D)) {
                    onStopTrade()
                }
            }
            Spacer(Modifier.height(8.dp))
            AppSidebarEntry("CLOSE", selected = false, color = Color.White.copy(alpha = 0.6f)) {
                onClose()
            }
        }
    }
}

/**
 * Draws one clickable, rounded row. When selected, the accent colours the text and border and adds
 * a faint background, overriding any color passed in.
 */
@Composable
private fun AppSidebarEntry(
    label: String,
    selected: Boolean,
    color: Color = Color.White,
    onClick: () -> Unit
) {
    val accent = MaterialTheme.colorScheme.primary
    val shape = RoundedCornerShape(14.dp)
    // clip comes before background and clickable so both take the rounded shape. clickable comes
    // before padding so the whole padded row is the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (selected) accent.copy(alpha = 0.15f) else Color.Transparent)
            .border(1.dp, if (selected) accent else accent.copy(alpha = 0.2f), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            label,
            color = if (selected) accent else color,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 2.sp
        )
    }
}
