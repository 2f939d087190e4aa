/*
 * Wraps composable content in MaterialTheme with a fixed dark colour scheme built from Color.kt
 * values and the typography from Type.kt, so descendants read both through MaterialTheme.
 */
package com.example.modena.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Background reuses the primary colour and surface reuses the secondary one, while roles left
 * unset keep darkColorScheme's defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary              = ParlementBlue,
    onPrimary            = SoftWhite,
    secondary            = EggplantPurple,
    onSecondary          = SoftWhite,
    tertiary             = ModenaLila,
    background           = ParlementBlue,
    onBackground         = SoftWhite,
    surface              = EggplantPurple,
    onSurface            = SoftWhite
)

// The dark scheme is always applied; darkTheme does not switch schemes.
@Composable
fun ModenaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = Typography,
        content = content
    )
}
