package com.example.modena.navigation

import androidx.compose.runtime.Composable

/**
 * Emits nothing, so calling it adds no UI to the composition.
 */
@Composable
fun ModenaNavigation() {
    // Şu an boş.
}
