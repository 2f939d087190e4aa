/*
 * Immutable value holding one garment's analysis: a label, its category, a color as hex code and
 * name, and its season.
 */
package com.example.modena.core.ai

import com.example.modena.data.model.ClothingCategory
import com.example.modena.data.model.Season

data class ClothingAnalysis(
    val label: String,
    val category: ClothingCategory,
    val colorHex: String,
    val colorName: String,
    val season: Season,
)
