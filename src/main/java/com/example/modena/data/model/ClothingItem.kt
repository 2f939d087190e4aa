/*
 * Immutable wardrobe garment record; each new instance gets a fresh UUID id and an
 * epoch-millisecond addedAt unless they are passed in.
 */
package com.example.modena.data.model

import java.util.UUID

/**
 * Unset fields default to the OTHER category, the ALL season, a fixed hex colour and empty
 * strings.
 */
data class ClothingItem(
    val id: String = UUID.randomUUID().toString(),
    val label: String = "",
    val category: ClothingCategory = ClothingCategory.OTHER,
    val colorHex: String = "#9D88C4",
    val colorName: String = "",
    val season: Season = Season.ALL,
    val brand: String = "",
    val photoPath: String = "",
    val cleanPhotoPath: String = "",
    val addedAt: Long = System.currentTimeMillis()
)
