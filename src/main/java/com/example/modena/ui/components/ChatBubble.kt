package com.example.modena.ui.components

import androidx.compose.runtime.Composable

/**
 * isUser defaults to false, so non-user messages can omit it.
 */
@Composable
fun ChatBubble(text: String, isUser: Boolean = false) { /* Sohbet balonu */ }
