/*
 * Immutable liked-or-not verdict on an outfit summary with an optional comment; liked defaults to
 * false.
 */
package com.example.modena.data.model

import java.util.UUID

/**
 * Occasion and season are free strings here, not the EventType or Season enums.
 */
data class OutfitFeedback(
    val id: String = UUID.randomUUID().toString(),
    val outfitSummary: String = "",
    val liked: Boolean = false,
    val comment: String = "",
    val occasion: String = "",
    val season: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
