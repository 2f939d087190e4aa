/*
 * Reads and saves the user profile through the DAO from ModenaDatabase.get.
 */
package com.example.modena.data.repository

import android.content.Context
import com.example.modena.data.db.ModenaDatabase
import com.example.modena.data.model.UserProfile
import kotlinx.coroutines.flow.Flow

class ProfileRepository(context: Context) {
    private val dao = ModenaDatabase.get(context).dao()
    /**
     * The Flow's value can be null, so collectors must handle a missing profile.
     */
    fun getProfile(): Flow<UserProfile?> = dao.getProfile()
    suspend fun saveProfile(profile: UserProfile) { dao.saveProfile(profile) }
}
