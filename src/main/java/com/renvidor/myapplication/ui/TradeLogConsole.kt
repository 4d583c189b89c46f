/*
 * Draws a fixed-width card with a banner header and a scrolling console of log entries, for the EA
 * passed in or for none. TradeLogConsole lays out the header, then builds the console from three
 * fixed lines followed by one LogLine per entry in `logs`. StatusPill draws the badges in the
 * header. Each entry's LogType sets its colour and whether LogLine highlights it. The only state
 * here is the console's scroll position, which jumps to the bottom whenever the number of entries
 * changes, and one pulsing animation per line.
 */
package com.renvidor.myapplication.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.renvidor.myapplication.models.EA
import com.renvidor.myapplication.models.LogEntry
import com.renvidor.myapplication.models.LogType

/**
 * A null selectedEA is allowed: the header then shows no image and a default title, and the
 * console names the bot as "BOT".
 */
@Composable
fun TradeLogConsole(
    selectedEA: EA?,
    logs: List<LogEntry>,
    onClose: () -> Unit,
    onStopBot: () -> Unit = {}
) {
    val accent = MaterialTheme.colorScheme.primary
    val gold = Color(0xFFFFB23F)
    val green = Color(0xFF22C55E)
    val red = Color(0xFFFF454D)
    val darkKnight = Color(0xFF050A12)

    Box(
        modifier = Modifier
            .width(320.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(darkKnight)
            .border(1.5.dp, accent.copy(alpha = 0.6f), RoundedCornerShape(22.dp))
    ) {
        Column(Modifier.fillMaxWidth()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(150.dp)
                    .background(Color(0xFF0A0F18))
            ) {
                // When selectedEA is null, the safe call yields null and isNullOrEmpty is true, so
                // no image is loaded and only the dark header background shows; an empty image
                // string behaves the same way.
                if (!selectedEA?.image.isNullOrEmpty()) {
                    AsyncImage(
                        model = selectedEA?.image,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                        alpha = 0.95f
                    )
                }

                // startY is in pixels while the header height is in dp, so on a density-2 screen
                // the header is 300 px tall and the fade starts halfway down. It darkens toward
                // the bottom so the title stays readable over the image.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                colors = listOf(Color.Transparent, darkKnight.copy(alpha = 0.92f)),
                                startY = 150f
                            )
                        )
                )

                // Box draws its children in declaration order, so this title block sits above both
                // the image and the gradient.
                Column(
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                ) {
                    // The name is upper-cased, and a missing EA or a null name falls back to the
                    // fixed title.
                    Text(
                        selectedEA?.name?.uppercase() ?: "TRADE NEST EA",
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = FontFamily.SansSerif,
                        letterSpacing = 0.5.sp
                    )
                    Spacer(Modifier.height(4.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Both pills show fixed text and colours and do not depend on any
                        // parameter.
                        StatusPill("TRADING ACTIVE", green)
                        StatusPill("ROBOT ACTIVATED", accent)
                    }
                }

                // Declared last in the header Box so it draws on top and takes touches first; it
                // only forwards to onClose.
                IconButton(
                    onClick = onClose,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                        .size(28.dp)
                        .background(Color.Black.copy(alpha = 0.60f), CircleShape)
                        .border(1.dp, Color.White.copy(alpha = 0.20f), CircleShape)
                ) {
                    Icon(Icons.Rounded.Close, null, tint = Color.White, modifier = Modifier.size(16.dp))
                }
            }

            // Starts at offset 0, so the first frame shows the top of the console before the
            // effect below scrolls it.
            val listState = rememberScrollState(0)
            // The effect is keyed on the count only, so a change from 5 to 6 entries restarts it
            // and scrolls to the end, while a new list with the same count does not scroll.
            LaunchedEffect(logs.size) { listState.animateScrollTo(listState.maxValue) }

            // The console grows with its content from 120 dp up to 220 dp, then scrolls. The
            // padding comes before verticalScroll, so it stays fixed while the lines inside move.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 120.dp, max = 220.dp)
                    .background(Color.Black)
                    .padding(horizontal = 14.dp, vertical = 12.dp)
                    .verticalScroll(listState),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // These three lines are always drawn first, even when `logs` is empty, so the
                // console never shows fewer than three rows.
                LogLine("CONNECTED TO TRADE SERVER", green)
                LogLine("Connected to trade server", green)
                LogLine("${selectedEA?.name ?: "BOT"} trading", Color.White.copy(alpha = 0.72f))

                // The colour is derived from the entry type. Any type not listed falls to the dim
                // white branch, and only TRADE entries are drawn highlighted.
                logs.forEach { log ->
                    val color = when (log.type) {
                        LogType.SUCCESS -> green
                        LogType.ERROR -> red
                        LogType.TRADE -> Color(0xFFE879F9)
                        else -> Color.White.copy(alpha = 0.72f)
                    }
                    LogLine(log.message, color, log.type == LogType.TRADE)
                }

                // The footer is inside the scrolling column, so it follows the last entry and
                // scrolls out of view with the log.
                Spacer(Modifier.height(8.dp))
                Text(
                    "POWERED BY TRADENEST EA",
                    modifier = Modifier.fillMaxWidth(),
                    color = accent,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 2.sp,
                    fontFamily = FontFamily.SansSerif,
                    textAlign = TextAlign.Right
                )
            }
        }
    }
}

/**
 * A 99 dp corner radius gives fully round ends at this small height. The fill uses the colour at
 * 14% alpha and the border at 55%, while the dot and label use it at full strength.
 */
@Composable
private fun StatusPill(text: String, color: Color) {
    Surface(
        shape = RoundedCornerShape(99.dp),
        color = color.copy(alpha = 0.14f),
        border = BorderStroke(1.dp, color.copy(alpha = 0.55f))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 11.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.size(6.dp).background(color, CircleShape))
            Text(text, color = color, fontSize = 9.sp, fontWeight = FontWeight.Black, letterSpacing = 1.2.sp)
        }
    }
}

/**
 * Each call creates its own infinite transition, so every row animates, even though the glow value
 * is read only when isHighlight is true.
 */
@Composable
private fun LogLine(text: String, color: Color, isHighlight: Boolean = false) {
    val infiniteTransition = rememberInfiniteTransition(label = "log_glow")
    // The alpha moves from 0.4 to 0.8 over 1000 ms and then back, so one full pulse takes two
    // seconds.
    val glowAlpha by infiniteTransition.animateFloat(
        initialValue = 0.4f,
        targetValue = 0.8f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000),
            repeatMode = RepeatMode.Reverse
        ),
        label = "glow"
    )

    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = if (isHighlight) Modifier.fillMaxWidth()
            .background(color.copy(alpha = 0.05f))
            .padding(vertical = 2.dp) else Modifier
    ) {
        // Highlighted rows get a different glyph marker, drawn in the line colour at the pulsing
        // alpha. Plain rows use a dim white ">>".
        Text(
            text = if (isHighlight) "\u25ba\u25ba" else ">>",
            color = if (isHighlight) color.copy(alpha = glowAlpha) else Color.White.copy(alpha = 0.35f),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )
        // A text shadow is added for highlighted rows or for one exact colour value. None of the
        // colours TradeLogConsole passes matches that value, so from there only TRADE rows glow.
        Text(
            text,
            color = color,
            fontSize = 11.sp,
            fontWeight = if (isHighlight) FontWeight.Black else FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            lineHeight = 15.sp,
            style = TextStyle(
                shadow = if (color == Color(0xFF22D3EE) || isHighlight) {
                    Shadow(
                        color = color.copy(alpha = 0.5f),
                        blurRadius = 8f
                    )
                } else null
            )
        )
    }
}
