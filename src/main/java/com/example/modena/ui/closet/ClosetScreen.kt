/*
 * Draws a full-screen DeepNavy background with one fixed bold label centred inside it. It has no
 * parameters or state, so its output never changes between recompositions.
 */
package com.example.modena.ui.closet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.modena.ui.theme.DeepNavy

@Composable
fun ClosetScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(DeepNavy),
        contentAlignment = Alignment.Center
    ) {
        // This label is styled inline with a fixed ARGB colour, 16 sp size and bold weight, not
        // with theme text styles.
        Text(
            text = "Giyinme Odası — yapılıyor",
            color = Color(0xFFE1BEE7),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
