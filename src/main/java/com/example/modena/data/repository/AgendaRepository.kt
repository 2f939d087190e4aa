/*
 * Passes agenda event reads and writes straight to the DAO of the database from
 * ModenaDatabase.get.
 */
package com.example.modena.data.repository

import android.content.Context
import com.example.modena.data.db.ModenaDatabase
import com.example.modena.data.model.AgendaEvent
import kotlinx.coroutines.flow.Flow

class AgendaRepository(context: Context) {
    private val dao = ModenaDatabase.get(context).dao()
    fun getAll(): Flow<List<AgendaEvent>> = dao.getAllEvents()
    /**
     * Suspending, so callers must run it from a coroutine.
     */
    suspend fun save(event: AgendaEvent) { dao.saveEvent(event) }
    suspend fun delete(event: AgendaEvent) { dao.deleteEvent(event) }
}
