/*
 * Wraps the database DAO for clothing items: two read methods return Flows to collect, and save,
 * delete and update are suspending writes passed straight to the DAO.
 */
package com.example.modena.data.repository

import android.content.Context
import com.example.modena.data.db.ModenaDatabase
import com.example.modena.data.model.ClothingCategory
import com.example.modena.data.model.ClothingItem
import kotlinx.coroutines.flow.Flow

class ClosetRepository(context: Context) {
    private val dao = ModenaDatabase.get(context).dao()

    fun getAll(): Flow<List<ClothingItem>> = dao.getAllClothing()
    /**
     * Leaves filtering by category to the DAO call.
     */
    fun getByCategory(category: ClothingCategory): Flow<List<ClothingItem>> = dao.getClothingByCategory(category)
    suspend fun save(item: ClothingItem) { dao.saveClothing(item) }
    suspend fun delete(item: ClothingItem) { dao.deleteClothing(item) }
    suspend fun update(item: ClothingItem) { dao.updateClothing(item) }
}
