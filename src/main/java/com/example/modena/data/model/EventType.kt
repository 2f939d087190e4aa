/*
 * Fixed set of occasion kinds, each pairing a Turkish label with an emoji.
 */
package com.example.modena.data.model

enum class EventType(val label: String, val emoji: String) {
    WORK("İş", "💼"),
    WEDDING("Düğün", "💍"),
    BIRTHDAY("Doğum Günü", "🎂"),
    DINNER("Akşam Yemeği", "🍽️"),
    SPORT("Spor", "🏃"),
    /**
     * CASUAL is the default type of a new AgendaEvent.
     */
    CASUAL("Günlük", "☀️"),
    NIGHT_OUT("Gece Çıkışı", "🌙"),
    OTHER("Diğer", "📅")
}
