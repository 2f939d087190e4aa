/*
 * Declares the Room database over the four entity tables with Converters applied, and hands out
 * one process-wide instance through get. Callers reach the DAO with get(context).dao().
 */
package com.example.modena.data.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import com.example.modena.data.model.AgendaEvent
import com.example.modena.data.model.ClothingItem
import com.example.modena.data.model.OutfitFeedback
import com.example.modena.data.model.UserProfile

@Database(
    entities = [
        ClothingItem::class,
        OutfitFeedback::class,
        UserProfile::class,
        AgendaEvent::class
    ],
    version = 2,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class ModenaDatabase : RoomDatabase() {
    abstract fun dao(): ModenaDao

    companion object {
        /**
         * Volatile makes a newly built instance visible to other threads at once, which the
         * unlocked first check in get relies on.
         */
        @Volatile
        private var INSTANCE: ModenaDatabase? = null

        /**
         * The second null check inside synchronized stops two threads that both passed the first
         * check from building two databases.
         */
        fun get(context: Context): ModenaDatabase =
            INSTANCE ?: synchronized(this) {
                // Using applicationContext avoids holding on to an Activity. With no migrations
                // given, a change of schema version drops and recreates all tables, so stored data
                // is lost.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    ModenaDatabase::class.java,
                    "modena_db"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
