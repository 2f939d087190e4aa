/*
 * Immutable agenda entry whose defaults are evaluated per construction, so each event gets a fresh
 * UUID id and current epoch-millisecond timestamp.
 */
package com.example.modena.data.model

import java.util.UUID

data class AgendaEvent(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "",
    val date: String = "",
    val time: String = "",
    val eventType: EventType = EventType.CASUAL,
    val notes: String = "",
    val addedAt: Long = System.currentTimeMillis()
)
