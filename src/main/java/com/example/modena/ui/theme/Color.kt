/*
 * Fixed, fully opaque ARGB colours. Theme.kt feeds some of them into the Material dark scheme, and
 * the others are available by name.
 */
package com.example.modena.ui.theme

import androidx.compose.ui.graphics.Color

val ParlementBlue = Color(0xFF1A237E)
val DeepNavy = Color(0xFF0D1236)
val EggplantPurple = Color(0xFF4A148C)
val ModenaLila = Color(0xFFCE93D8)
val NeonLila = Color(0xFFE040FB)
val SoftWhite = Color(0xFFF5F5F5)
val GlassLila = Color(0xFF7C4DFF)
val GoldAccent = Color(0xFFFFD54F)
val CyanAccent = Color(0xFF00E5FF)
val MintGreen = Color(0xFF69F0AE)

/**
 * PremiumGradientEnd equals DeepNavy by value, and CardBorder equals GlassLila, so editing one
 * leaves its twin unchanged.
 */
val PremiumGradientStart = Color(0xFF1A0A40)
val PremiumGradientMid   = Color(0xFF2D1B69)
val PremiumGradientEnd   = Color(0xFF0D1236)
val CardSurface          = Color(0xFF1E1050)
val CardBorder           = Color(0xFF7C4DFF)
val CardGlow             = Color(0xFFB388FF)
