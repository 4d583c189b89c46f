/*
 * Draws a full-screen black welcome page with a faint radial glow behind a centred column holding
 * a logo, a title, a tagline, a description and a start button. The screen keeps no state of its
 * own. Its only way out is the start button, which calls the onContinue callback supplied by the
 * caller, so any navigation is left to that caller.
 */
package com.renvidor.myapplication.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvidor.myapplication.ui.theme.BloodRed
import com.renvidor.myapplication.ui.theme.BloodRedGlow
import com.renvidor.myapplication.ui.theme.PureBlack

/**
 * onContinue is passed straight to the button's onClick, so it runs once for each tap.
 */
@Composable
fun WelcomeScreen(onContinue: () -> Unit) {
    // These local aliases feed the tagline, the button border and the button gradient, so changing
    // them here recolours all three together.
    val accent = BloodRed
    val glow = BloodRedGlow

    // Box draws its children in order, so the glow layer is painted first and the column sits on
    // top of it. Both children fill the whole size, which leaves TopStart with no visible effect.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PureBlack),
        contentAlignment = Alignment.TopStart
    ) {
        // Glow
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.radialGradient(
                        colors = listOf(glow.copy(alpha = 0.25f), Color.Transparent),
                        radius = 1200f
                    )
                )
        )

        // The 24dp padding is applied after fillMaxSize, so it insets the content. The button's
        // fillMaxWidth therefore spans the screen width minus 48dp.
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            MobiLogo(size = 180.dp, cornerRadius = 32.dp)
            // The spacers between elements are 40, 16, 32 and 60dp, 148dp of fixed gaps in all.
            // Arrangement.Center centres them with the content as one block.
            Spacer(Modifier.height(40.dp))

            // No size modifier comes before the background, so the white-to-gray gradient fills
            // only the text's own measured bounds.
            Text(
                text = "TRADENEST EA",
                color = Color.White,
                fontSize = 32.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 6.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.background(
                    brush = Brush.verticalGradient(listOf(Color.White, Color.Gray)),
                    alpha = 0.8f
                )
            )
            Spacer(Modifier.height(16.dp))
            Text("UNLEASH TRADENEST PRECISION", color = accent, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 4.sp)
            
            Spacer(Modifier.height(32.dp))
            // The extra 16dp of horizontal padding stacks on the column's 24dp, so this paragraph
            // wraps 80dp narrower than the screen.
            Text(
                "A cutting-edge mobile hosting platform designed to empower traders with a secure, reliable, and user-friendly environment for running their automated trading systems.",
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                fontStyle = FontStyle.Italic,
                lineHeight = 22.sp,
                modifier = Modifier.padding(horizontal = 16.dp)
            )

            Spacer(Modifier.height(60.dp))

            // The transparent container lets the inner gradient show through. A zero
            // contentPadding lets that gradient reach the 2dp border on every side of the 65dp
            // button.
            Button(
                onClick = onContinue,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(65.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent
                ),
                border = BorderStroke(2.dp, accent),
                contentPadding = PaddingValues(0.dp)
            ) {
                // The gradient runs from the accent at 20% alpha at the top down to black, and the
                // label sits centred on it.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            brush = Brush.verticalGradient(
                                listOf(accent.copy(alpha = 0.2f), Color.Black)
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "START NOW",
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 15.sp,
                        letterSpacing = 4.sp,
                        color = Color.White
                    )
                }
            }
        }
    }
}
