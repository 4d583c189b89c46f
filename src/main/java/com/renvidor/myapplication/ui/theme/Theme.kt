package com.renvidor.myapplication.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

val BloodRed = Color(0xFFB3001B)
val BloodRedGlow = Color(0xFFFF2A40)
val PureBlack = Color(0xFF000000)

/**
 * The accent colours a user can pick in settings, by the name that is stored in preferences.
 * mapOf keeps insertion order, so settings lists them in this order.
 */
object ThemeConfig {
    // Keys are the names kept in preferences. A lookup of any other name returns null, so callers
    // need a fallback.
    val map: Map<String, Color> = mapOf(
        "WHITE" to Color(0xFFFFFFFF),
        "CYAN" to Color(0xFF22D3EE),
        "GOLD" to Color(0xFFFFB23F),
        "GREEN" to Color(0xFF22C55E),
        "PURPLE" to Color(0xFFA855F7),
        "RED" to BloodRed
    )
}

/**
 * Example: WHITE has luminance 1.0, which is above 0.4, so it gets black text. RED (BloodRed) is
 * about 0.1, so it gets white text.
 */
@Composable
fun MyApplicationTheme(accent: Color, content: @Composable () -> Unit) {
    // Light accents (white, gold, cyan) get black text on top, dark ones white text.
    val onAccent = if (accent.luminance() > 0.4f) Color.Black else Color.White
    // Primary and secondary both take the accent, so every accent-filled control uses the same
    // onAccent text colour.
    val colors = darkColorScheme(
        primary = accent,
        onPrimary = onAccent,
        secondary = accent,
        onSecondary = onAccent,
        background = PureBlack,
        onBackground = Color.White,
        surface = PureBlack,
        onSurface = Color.White
    )
    MaterialTheme(colorScheme = colors, content = content)
}
