/*
 * Seasons with Turkish labels; ALL, the ClothingItem default, spans every season.
 */
package com.example.modena.data.model

enum class Season(val label: String) {
    SPRING("İlkbahar"),
    SUMMER("Yaz"),
    AUTUMN("Sonbahar"),
    WINTER("Kış"),
    ALL("Tüm Mevsimler")
}
