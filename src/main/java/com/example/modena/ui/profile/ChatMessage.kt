/*
 * One chat line, with a random id and its creation time as defaults.
 */
package com.example.modena.ui.profile

import java.util.UUID

data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val isFromModena: Boolean,
    val timestamp: Long = System.currentTimeMillis()
)
