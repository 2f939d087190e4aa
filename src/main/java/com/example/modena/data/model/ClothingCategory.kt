/*
 * Fixed set of garment kinds, each carrying a Turkish display label.
 */
package com.example.modena.data.model

enum class ClothingCategory(val label: String) {
    SHIRT("Gömlek"),
    TSHIRT("Tişört"),
    SWEATER("Kazak"),
    JACKET("Ceket"),
    COAT("Mont"),
    PANTS("Pantolon"),
    SKIRT("Etek"),
    DRESS("Elbise"),
    SHOES("Ayakkabı"),
    ACCESSORY("Aksesuar"),
    /**
     * OTHER is the default category of a new ClothingItem.
     */
    OTHER("Diğer")
}
