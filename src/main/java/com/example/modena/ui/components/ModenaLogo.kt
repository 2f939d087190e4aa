/*
 * Draws a brand mark of two equal rounded-square outlines offset diagonally, and pairs it with a
 * serif wordmark and an optional subtitle in a horizontal logo row. ModenaMark derives every
 * measurement from the canvas's shorter side, so it keeps its proportions at any size. ModenaLogo
 * always draws it at a fixed 34.dp.
 */
package com.example.modena.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.modena.ui.theme.GlassLila
import com.example.modena.ui.theme.ModenaLila
import com.example.modena.ui.theme.NeonLila
import com.example.modena.ui.theme.SoftWhite

@Composable
fun ModenaMark(
    modifier: Modifier = Modifier,
    size:       Dp     = 36.dp,
    backColor:  Color  = GlassLila,
    frontColor: Color  = NeonLila
) {
    Canvas(modifier = modifier.size(size)) {
        // Every measure is a fraction of s, the shorter side, so a non-square modifier still
        // yields square boxes; at s = 100px the boxes are 46px with 10px corners and a 5.5px
        // stroke, the back box starts at (16,16) and the front at (32,32), ending at 78px inside
        // the canvas.
        val s   = minOf(drawContext.size.width, drawContext.size.height)
        val box = s * 0.46f
        val rad = s * 0.10f
        val sw  = s * 0.055f
        val off = s * 0.16f

        // Arka kare
        drawRoundRect(
            color = backColor,
            topLeft = Offset(off, off),
            size    = Size(box, box),
            cornerRadius = CornerRadius(rad, rad),
            style   = Stroke(sw)
        )
        // Ön kare, arka kareye göre kaydırılmış
        drawRoundRect(
            color = frontColor,
            topLeft = Offset(off + s * 0.16f, off + s * 0.16f),
            size    = Size(box, box),
            cornerRadius = CornerRadius(rad, rad),
            style   = Stroke(sw)
        )
    }
}

@Composable
fun ModenaLogo(modifier: Modifier = Modifier, showSubtitle: Boolean = true) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The mark's size is fixed here, so a modifier passed to ModenaLogo sizes the row, not the
        // mark.
        ModenaMark(size = 34.dp)
        Column(
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "MODENA",
                color = SoftWhite,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily.Serif,
                letterSpacing = 3.sp
            )
            // With showSubtitle false only the wordmark remains, and vertical centering keeps it
            // level with the mark.
            if (showSubtitle) {
                Text(
                    "MODA DANIŞMANIN",
                    color = ModenaLila.copy(alpha = 0.55f),
                    fontSize = 8.sp,
                    letterSpacing = 2.sp
                )
            }
        }
    }
}
