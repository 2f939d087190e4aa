/*
 * Immutable outfit suggestion holding a prompt, comment, outfit, score, tip and shopping query,
 * with the piece and color lists defaulting to empty.
 */
package com.example.modena.core.ai

data class OutfitResult(
    val imagePrompt: String,
    val comment: String,
    val outfit: String,
    val score: Float,
    val tip: String,
    val ecommerceQuery: String,
    val pieces: List<String> = emptyList(),
    val colors: List<String> = emptyList(),
)
