/*
 * Builds the app's Material 3 Typography by overriding four text styles with sans-serif settings,
 * and ModenaTheme passes the result to MaterialTheme.
 */
package com.example.modena.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Inside the initializer, Typography names the imported material3 class, not this val. Styles not
 * given here keep the Material 3 defaults. bodyLarge's 24.sp line height over a 16.sp font gives
 * 1.5× line spacing.
 */
val Typography = Typography(
    headlineMedium = TextStyle(
        fontFamily    = FontFamily.SansSerif,
        fontWeight    = FontWeight.ExtraBold,
        fontSize      = 28.sp,
        letterSpacing = 2.sp
    ),
    titleLarge = TextStyle(
        fontFamily    = FontFamily.SansSerif,
        fontWeight    = FontWeight.Bold,
        fontSize      = 22.sp,
        letterSpacing = 1.sp
    ),
    bodyLarge = TextStyle(
        fontFamily   = FontFamily.SansSerif,
        fontWeight   = FontWeight.Normal,
        fontSize     = 16.sp,
        letterSpacing = 0.5.sp,
        lineHeight   = 24.sp
    ),
    labelSmall = TextStyle(
        fontFamily    = FontFamily.SansSerif,
        fontWeight    = FontWeight.Light,
        fontSize      = 11.sp,
        letterSpacing = 1.5.sp
    )
)
