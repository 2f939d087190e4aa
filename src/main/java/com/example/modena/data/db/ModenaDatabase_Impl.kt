/*
 * Builds and checks the SQLite schema behind ModenaDatabase and hands out its single DAO. When the
 * database opens, the open delegate either creates the four entity tables plus Room's bookkeeping
 * table, or checks the existing tables column by column against the expected layout. The same four
 * table names also appear in the invalidation tracker and in clearAllTables. Any schema change has
 * to be made in all of these places, in createAllTables and in onValidateSchema, or validation
 * fails on open.
 */
package com.example.modena.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ModenaDatabase_Impl : ModenaDatabase() {
  /**
   * Built on the first dao() call and then reused. Kotlin's default lazy is synchronized, so two
   * threads racing on first access still get one ModenaDao_Impl.
   */
  private val modenaDao: Lazy<ModenaDao> = lazy {
    ModenaDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The leading 2 is the schema version. The first string is the same value that createAllTables
    // writes to room_master_table, so changing the schema means changing both places.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "4cf845c91cc7d440a0fb543982af02bb", "a31251f59380755886ceafe857f597d0") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Every column is NOT NULL and each table has a TEXT primary key named id. IF NOT EXISTS
        // lets this statement run against a file where the table already exists without failing.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `user_profile` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `gender` TEXT NOT NULL, `age` INTEGER NOT NULL, `heightCm` REAL NOT NULL, `weightKg` REAL NOT NULL, `profession` TEXT NOT NULL, `workEnvironment` TEXT NOT NULL, `lifestyleText` TEXT NOT NULL, `hairColor` TEXT NOT NULL, `eyeColor` TEXT NOT NULL, `skinTone` TEXT NOT NULL, `styleDNA` TEXT NOT NULL, `photoPath` TEXT NOT NULL, `city` TEXT NOT NULL, `isProfileComplete` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `clothing_items` (`id` TEXT NOT NULL, `label` TEXT NOT NULL, `category` TEXT NOT NULL, `colorHex` TEXT NOT NULL, `colorName` TEXT NOT NULL, `season` TEXT NOT NULL, `brand` TEXT NOT NULL, `photoPath` TEXT NOT NULL, `cleanPhotoPath` TEXT NOT NULL, `addedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `agenda_events` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `date` TEXT NOT NULL, `time` TEXT NOT NULL, `eventType` TEXT NOT NULL, `notes` TEXT NOT NULL, `addedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `outfit_feedback` (`id` TEXT NOT NULL, `outfitSummary` TEXT NOT NULL, `liked` INTEGER NOT NULL, `comment` TEXT NOT NULL, `occasion` TEXT NOT NULL, `season` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // room_master_table is created here but is not in dropAllTables, the tracker list or
        // clearAllTables, so it survives table drops and clears.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id means running this again overwrites the one stored hash
        // row rather than adding a second.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4cf845c91cc7d440a0fb543982af02bb')")
      }

      // Drops only the four entity tables, in the same order they are created; the bookkeeping
      // table from createAllTables stays.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `user_profile`")
        connection.execSQL("DROP TABLE IF EXISTS `clothing_items`")
        connection.execSQL("DROP TABLE IF EXISTS `agenda_events`")
        connection.execSQL("DROP TABLE IF EXISTS `outfit_feedback`")
      }

      // Left empty, so a newly created database starts with no rows in any table.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts change tracking on this connection so observers of the four tables registered in
        // createInvalidationTracker are notified of writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before any migration step, clearing FTS sync triggers so they do not act while
        // tables are altered.
        dropFtsSyncTriggers(connection)
      }

      // Left empty, so nothing is re-created or checked here after a migration.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Compares each table as it exists on disk with the layout expected here, in the order
      // user_profile, clothing_items, agenda_events, outfit_feedback. It returns at the first
      // mismatch, so later tables are not checked once one fails.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // LinkedHashMap keeps insertion order. Each Column takes name, SQL type, not-null flag,
        // primary-key position (1 for id, 0 for other columns), default value (null here) and
        // origin.
        val _columnsUserProfile: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsUserProfile.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("gender", TableInfo.Column("gender", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("age", TableInfo.Column("age", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("heightCm", TableInfo.Column("heightCm", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("weightKg", TableInfo.Column("weightKg", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("profession", TableInfo.Column("profession", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("workEnvironment", TableInfo.Column("workEnvironment", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("lifestyleText", TableInfo.Column("lifestyleText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("hairColor", TableInfo.Column("hairColor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("eyeColor", TableInfo.Column("eyeColor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("skinTone", TableInfo.Column("skinTone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("styleDNA", TableInfo.Column("styleDNA", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("photoPath", TableInfo.Column("photoPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("city", TableInfo.Column("city", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserProfile.put("isProfileComplete", TableInfo.Column("isProfileComplete", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Empty sets mean the table found on disk must also have no foreign keys and no indices,
        // or equals fails.
        val _foreignKeysUserProfile: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUserProfile: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUserProfile: TableInfo = TableInfo("user_profile", _columnsUserProfile, _foreignKeysUserProfile, _indicesUserProfile)
        // read inspects the live table through the connection. For example, if a device's
        // user_profile lacked the city column, the map read here would have 15 columns against 16
        // expected, equals would be false, and the result would name UserProfile and print both
        // layouts.
        val _existingUserProfile: TableInfo = read(connection, "user_profile")
        if (!_infoUserProfile.equals(_existingUserProfile)) {
          // The message joins the table and model names with the Expected and Found TableInfo
          // text; trimMargin strips everything up to each leading bar.
          return RoomOpenDelegate.ValidationResult(false, """
              |user_profile(com.example.modena.data.model.UserProfile).
              | Expected:
              |""".trimMargin() + _infoUserProfile + """
              |
              | Found:
              |""".trimMargin() + _existingUserProfile)
        }
        // Same check for clothing_items: ten columns, with addedAt as the one INTEGER column.
        val _columnsClothingItems: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsClothingItems.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClothingItems.put("label", TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClothingItems.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClothingItems.put("colorHex", TableInfo.Column("colorHex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClothingItems.put("colorName", TableInfo.Column("colorName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClothingItems.put("season", TableInfo.Column("season", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClothingItems.put("brand", TableInfo.Column("brand", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClothingItems.put("photoPath", TableInfo.Column("photoPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClothingItems.put("cleanPhotoPath", TableInfo.Column("cleanPhotoPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClothingItems.put("addedAt", TableInfo.Column("addedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysClothingItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesClothingItems: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoClothingItems: TableInfo = TableInfo("clothing_items", _columnsClothingItems, _foreignKeysClothingItems, _indicesClothingItems)
        val _existingClothingItems: TableInfo = read(connection, "clothing_items")
        if (!_infoClothingItems.equals(_existingClothingItems)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |clothing_items(com.example.modena.data.model.ClothingItem).
              | Expected:
              |""".trimMargin() + _infoClothingItems + """
              |
              | Found:
              |""".trimMargin() + _existingClothingItems)
        }
        // Same check for agenda_events: date and time are stored as TEXT, and only addedAt is
        // INTEGER.
        val _columnsAgendaEvents: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsAgendaEvents.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgendaEvents.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgendaEvents.put("date", TableInfo.Column("date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgendaEvents.put("time", TableInfo.Column("time", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgendaEvents.put("eventType", TableInfo.Column("eventType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgendaEvents.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAgendaEvents.put("addedAt", TableInfo.Column("addedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAgendaEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAgendaEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAgendaEvents: TableInfo = TableInfo("agenda_events", _columnsAgendaEvents, _foreignKeysAgendaEvents, _indicesAgendaEvents)
        val _existingAgendaEvents: TableInfo = read(connection, "agenda_events")
        if (!_infoAgendaEvents.equals(_existingAgendaEvents)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |agenda_events(com.example.modena.data.model.AgendaEvent).
              | Expected:
              |""".trimMargin() + _infoAgendaEvents + """
              |
              | Found:
              |""".trimMargin() + _existingAgendaEvents)
        }
        // Same check for outfit_feedback: liked and createdAt are its INTEGER columns, and the
        // rest are TEXT apart from the id key.
        val _columnsOutfitFeedback: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsOutfitFeedback.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutfitFeedback.put("outfitSummary", TableInfo.Column("outfitSummary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutfitFeedback.put("liked", TableInfo.Column("liked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutfitFeedback.put("comment", TableInfo.Column("comment", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutfitFeedback.put("occasion", TableInfo.Column("occasion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutfitFeedback.put("season", TableInfo.Column("season", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutfitFeedback.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOutfitFeedback: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOutfitFeedback: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOutfitFeedback: TableInfo = TableInfo("outfit_feedback", _columnsOutfitFeedback, _foreignKeysOutfitFeedback, _indicesOutfitFeedback)
        val _existingOutfitFeedback: TableInfo = read(connection, "outfit_feedback")
        if (!_infoOutfitFeedback.equals(_existingOutfitFeedback)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |outfit_feedback(com.example.modena.data.model.OutfitFeedback).
              | Expected:
              |""".trimMargin() + _infoOutfitFeedback + """
              |
              | Found:
              |""".trimMargin() + _existingOutfitFeedback)
        }
        // Reached only when all four tables matched exactly, so no message is needed.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps stay empty: no table here has a shadow table and no views are declared, so only
    // the four named tables are observed.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "user_profile", "clothing_items", "agenda_events", "outfit_feedback")
  }

  public override fun clearAllTables() {
    // The false argument matches the empty foreign-key sets in validation, so no foreign-key
    // ordering is involved in the clear. Every table listed here must also appear in the tracker
    // and in createAllTables.
    super.performClear(false, "user_profile", "clothing_items", "agenda_events", "outfit_feedback")
  }

  /**
   * Reports, for each DAO, the converter classes it needs, so missing converters are detected when
   * the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // ModenaDao is the only DAO, so this map always holds exactly one entry.
    _typeConvertersMap.put(ModenaDao::class, ModenaDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // Returns an empty set, so no auto-migration spec classes are required when the database is
    // built.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    // Contributes no automatic migrations, so no schema change past version 2 is handled by this
    // method.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same lazily built instance held in modenaDao.
   */
  public override fun dao(): ModenaDao = modenaDao.value
}
