/*
 * Renders one chat message as a bubble whose side, text and fill colours, and tail corner all
 * follow the isUser flag.
 */
package com.example.modena.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.modena.ui.theme.CardSurface
import com.example.modena.ui.theme.DeepNavy

/**
 * isUser defaults to false, so non-user messages can omit it. The user's messages sit on the
 * right in lilac, Modena's on the left in the card colour.
 */
@Composable
fun ChatBubble(text: String, isUser: Boolean = false) {
    // The row fills the full width so that Arrangement.End or Start can push the bubble against
    // one edge; the 4.dp vertical padding spaces out consecutive bubbles.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start
    ) {
        // Clip comes before background so the fill takes the rounded shape, and padding comes last
        // so it sits inside the coloured area; the bottom corner on the sender's side shrinks to
        // 4.dp to form a tail.
        Text(
            text,
            color = if (isUser) DeepNavy else Color.White,
            fontSize = 14.sp,
            modifier = Modifier
                .widthIn(max = 280.dp)
                .clip(RoundedCornerShape(16.dp, 16.dp, if (isUser) 4.dp else 16.dp, if (isUser) 16.dp else 4.dp))
                .background(if (isUser) Color(0xFFE1BEE7) else CardSurface)
                .padding(horizontal = 14.dp, vertical = 10.dp)
        )
    }
}
