/*
 * Room data access for the wardrobe, the event agenda, the single user profile and outfit
 * feedback. Read methods return Flows that Room re-emits whenever a queried table changes, so
 * callers observe rather than poll. Writes are suspend functions. Every save uses REPLACE, so
 * inserting with an existing primary key overwrites that row.
 */
package com.example.modena.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.example.modena.data.model.AgendaEvent
import com.example.modena.data.model.ClothingCategory
import com.example.modena.data.model.ClothingItem
import com.example.modena.data.model.OutfitFeedback
import com.example.modena.data.model.UserProfile

import kotlinx.coroutines.flow.Flow

@Dao
interface ModenaDao {

    // ── Clothing dolabı ──
    @Query("SELECT * FROM clothing_items ORDER BY createdAt DESC")
    fun getAllClothing(): Flow<List<ClothingItem>>

    /**
     * Unlike getAllClothing, this result has no order. The category argument is compared by its
     * enum name through Converters.fromClothingCategory.
     */
    @Query("SELECT * FROM clothing_items WHERE category = :category")
    fun getClothingByCategory(category: ClothingCategory): Flow<List<ClothingItem>>

    /**
     * REPLACE deletes any clashing row and inserts the new one, so this acts as an upsert keyed on
     * the primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveClothing(item: ClothingItem)

    /**
     * Update and delete match rows by primary key, so an item that is not in the table changes
     * nothing.
     */
    @Update
    suspend fun updateClothing(item: ClothingItem)

    @Delete
    suspend fun deleteClothing(item: ClothingItem)

    // ── Etkinlik ajandası ──
    @Query("SELECT * FROM agenda_events ORDER BY dateMillis ASC")
    fun getAllEvents(): Flow<List<AgendaEvent>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveEvent(event: AgendaEvent)

    @Delete
    suspend fun deleteEvent(event: AgendaEvent)

    // ── Kullanıcı profili ──
    @Query("SELECT * FROM user_profile WHERE id = 1")
    fun getProfile(): Flow<UserProfile?>

    /**
     * getProfile reads only id 1, so it never sees a profile saved under any other id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveProfile(profile: UserProfile)

    // ── Feedback sinyalleri ──
    @Query("SELECT * FROM outfit_feedback ORDER BY timestamp DESC LIMIT 100")
    fun getRecentFeedback(): Flow<List<OutfitFeedback>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveFeedback(feedback: OutfitFeedback)

    /**
     * Returns every liked row with no limit or order, unlike getRecentFeedback, which is capped at
     * the 100 newest.
     */
    @Query("SELECT * FROM outfit_feedback WHERE liked = 1")
    fun getLikedOutfits(): Flow<List<OutfitFeedback>>
}
