/*
 * Immutable user profile value; every field has a default, so a blank profile needs no arguments.
 */
package com.example.modena.data.model

import java.util.UUID

data class UserProfile(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val gender: String = "",
    val age: Int = 0,
    val heightCm: Float = 0f,
    val weightKg: Float = 0f,
    val profession: String = "",
    val workEnvironment: String = "",
    val lifestyleText: String = "",
    val hairColor: String = "",
    val eyeColor: String = "",
    val skinTone: String = "",
    val styleDNA: List<String> = emptyList(),
    val photoPath: String = "",
    val city: String = "Istanbul",
    val isProfileComplete: Boolean = false
)
