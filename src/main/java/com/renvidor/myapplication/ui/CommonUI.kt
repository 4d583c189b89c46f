/*
 * Shared Compose styling for the app's screens: a logo tile and the colour set for outlined text
 * fields. Both read the primary colour of the enclosing MaterialTheme at composition, so changing
 * the theme recolours the logo border and the form fields together.
 */
package com.renvidor.myapplication.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.renvidor.myapplication.R

@Composable
fun MobiLogo(size: Dp, cornerRadius: Dp) {
    val accentColor = MaterialTheme.colorScheme.primary
    
    // Background and border come before padding, so they cover the full tile while only the image
    // is inset.
    Box(
        modifier = Modifier
            .size(size)
            .background(Color.Black, RoundedCornerShape(cornerRadius))
            .border(1.dp, accentColor.copy(alpha = 0.35f), RoundedCornerShape(cornerRadius)) // Accent-tinted border
            .padding(size / 10f), // Internal padding for the logo
        contentAlignment = Alignment.Center
    ) {
        // The image corners are a quarter of the tile's radius, so a 16.dp tile radius gives 4.dp.
        Image(
            painter = painterResource(id = R.drawable.app_logo),
            contentDescription = "TradeNest Logo",
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(cornerRadius / 4f)),
            // Fit keeps the whole logo visible inside the dark box
            contentScale = ContentScale.Fit
        )
    }
}

/** Text field colours of the app's forms: accent borders and labels, white text. */
@Composable
fun neonFieldColors(): TextFieldColors {
    val accent = MaterialTheme.colorScheme.primary
    // Slots not named here, such as error and disabled colours, keep the library defaults.
    return OutlinedTextFieldDefaults.colors(
        focusedBorderColor = accent,
        unfocusedBorderColor = accent.copy(alpha = 0.35f),
        focusedLabelColor = accent,
        unfocusedLabelColor = Color.White.copy(alpha = 0.5f),
        cursorColor = accent,
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White
    )
}
