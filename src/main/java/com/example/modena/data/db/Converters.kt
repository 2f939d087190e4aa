/*
 * Room type converters that store a string list as one comma-joined column and each of the three
 * enums by its constant name.
 */
package com.example.modena.data.db

import androidx.room.TypeConverter

import com.example.modena.data.model.ClothingCategory
import com.example.modena.data.model.EventType
import com.example.modena.data.model.Season

class Converters {
    @TypeConverter fun fromStringList(value: List<String>) = value.joinToString(",")
    /**
     * Blank text maps to an empty list, so an empty list round-trips. An element that contains a
     * comma comes back split, so ["a,b"] is read as ["a","b"].
     */
    @TypeConverter fun toStringList(value: String): List<String> =
        if (value.isBlank()) emptyList() else value.split(",")

    @TypeConverter
    fun fromClothingCategory(v: ClothingCategory) = v.name
    /**
     * valueOf throws IllegalArgumentException for a stored name with no matching constant. The
     * same holds for Season and EventType.
     */
    @TypeConverter
    fun toClothingCategory(v: String) = ClothingCategory.valueOf(v)

    @TypeConverter
    fun fromSeason(v: Season) = v.name
    @TypeConverter
    fun toSeason(v: String) = Season.valueOf(v)

    @TypeConverter
    fun fromEventType(v: EventType) = v.name
    @TypeConverter
    fun toEventType(v: String) = EventType.valueOf(v)
}
