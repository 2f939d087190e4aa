/*
 * Implements ModenaDao on top of a RoomDatabase for user profiles, clothing items, agenda events
 * and outfit feedback. Writes go through adapter objects built once in init; each pairs one SQL
 * statement with a bind function that copies entity fields into positional parameters, some
 * through the shared Converters instance. Every write method runs its adapter inside
 * performSuspending as a writable transaction. Every read method returns a Flow from createFlow
 * that re-runs its SELECT whenever the named table changes, looks up column indexes by name, turns
 * each row into an entity with the inverse conversions and closes the statement in a finally
 * block. Column lists, bind indexes and converter pairs must stay in step with the table schema.
 */
package com.example.modena.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.modena.data.model.AgendaEvent
import com.example.modena.data.model.ClothingCategory
import com.example.modena.data.model.ClothingItem
import com.example.modena.data.model.EventType
import com.example.modena.data.model.OutfitFeedback
import com.example.modena.data.model.Season
import com.example.modena.data.model.UserProfile

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class ModenaDao_Impl(
  __db: RoomDatabase,
) : ModenaDao {
  /**
   * Database that every write transaction and every observed query runs against. It is assigned
   * first in init so the adapters and methods below can use it.
   */
  private val __db: RoomDatabase

  /**
   * One Converters instance is shared by all adapters and read paths. Each value is therefore
   * written and read back through a matching pair of functions, for example fromSeason when saving
   * and toSeason when reading the clothing season column.
   */
  private val __converters: Converters = Converters()

  /**
   * Insert adapters are built once in init and reused by every save call. Each one holds the
   * INSERT text and the bind order for its entity.
   */
  private val __insertAdapterOfUserProfile: EntityInsertAdapter<UserProfile>

  private val __insertAdapterOfClothingItem: EntityInsertAdapter<ClothingItem>

  private val __insertAdapterOfAgendaEvent: EntityInsertAdapter<AgendaEvent>

  private val __insertAdapterOfOutfitFeedback: EntityInsertAdapter<OutfitFeedback>

  /**
   * Delete adapters bind only the id, so the other fields of the entity passed in play no part in
   * which row is removed.
   */
  private val __deleteAdapterOfClothingItem: EntityDeleteOrUpdateAdapter<ClothingItem>

  private val __deleteAdapterOfAgendaEvent: EntityDeleteOrUpdateAdapter<AgendaEvent>

  /**
   * Update adapter for clothing rows, matched by id; its bind function explains why the id is
   * bound twice.
   */
  private val __updateAdapterOfClothingItem: EntityDeleteOrUpdateAdapter<ClothingItem>
  init {
    this.__db = __db
    // INSERT OR REPLACE means that saving a profile which conflicts with an existing row removes
    // the old row and inserts the new one instead of failing. This makes saveProfile an
    // insert-or-overwrite.
    this.__insertAdapterOfUserProfile = object : EntityInsertAdapter<UserProfile>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `user_profile` (`id`,`name`,`gender`,`age`,`heightCm`,`weightKg`,`profession`,`workEnvironment`,`lifestyleText`,`hairColor`,`eyeColor`,`skinTone`,`styleDNA`,`photoPath`,`city`,`isProfileComplete`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter indexes are 1-based and follow the column list in createQuery exactly. Adding or
      // reordering a column means changing both together; otherwise values land in the wrong
      // columns.
      protected override fun bind(statement: SQLiteStatement, entity: UserProfile) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.gender)
        // Age is widened to a Long, and height and weight to Double, because the statement binds
        // only 64-bit integers and doubles. getProfile narrows them back with toInt and toFloat.
        statement.bindLong(4, entity.age.toLong())
        statement.bindDouble(5, entity.heightCm.toDouble())
        statement.bindDouble(6, entity.weightKg.toDouble())
        statement.bindText(7, entity.profession)
        statement.bindText(8, entity.workEnvironment)
        statement.bindText(9, entity.lifestyleText)
        statement.bindText(10, entity.hairColor)
        statement.bindText(11, entity.eyeColor)
        statement.bindText(12, entity.skinTone)
        // The string list is flattened into one text value by the converter and restored by
        // toStringList in getProfile.
        val _tmp: String = __converters.fromStringList(entity.styleDNA)
        statement.bindText(13, _tmp)
        statement.bindText(14, entity.photoPath)
        statement.bindText(15, entity.city)
        // Booleans are stored as 1 or 0; every read path treats any non-zero value as true.
        val _tmp_1: Int = if (entity.isProfileComplete) 1 else 0
        statement.bindLong(16, _tmp_1.toLong())
      }
    }
    // Uses the same replace-on-conflict behaviour as the profile insert; saveClothing calls it.
    this.__insertAdapterOfClothingItem = object : EntityInsertAdapter<ClothingItem>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `clothing_items` (`id`,`label`,`category`,`colorHex`,`colorName`,`season`,`brand`,`photoPath`,`cleanPhotoPath`,`addedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ClothingItem) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.label)
        // Enum-typed fields go through the shared converters. getClothingByCategory binds its
        // filter through the same fromClothingCategory, so the stored text and the queried text
        // match.
        val _tmp: String = __converters.fromClothingCategory(entity.category)
        statement.bindText(3, _tmp)
        statement.bindText(4, entity.colorHex)
        statement.bindText(5, entity.colorName)
        val _tmp_1: String = __converters.fromSeason(entity.season)
        statement.bindText(6, _tmp_1)
        statement.bindText(7, entity.brand)
        statement.bindText(8, entity.photoPath)
        statement.bindText(9, entity.cleanPhotoPath)
        // addedAt is bound as a raw Long. Both clothing queries sort on it in descending order, so
        // larger values come first.
        statement.bindLong(10, entity.addedAt)
      }
    }
    // Agenda events are also saved with replace-on-conflict.
    this.__insertAdapterOfAgendaEvent = object : EntityInsertAdapter<AgendaEvent>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `agenda_events` (`id`,`title`,`date`,`time`,`eventType`,`notes`,`addedAt`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AgendaEvent) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        // date and time are stored as the text given. getAllEvents sorts by this date text, so the
        // order is chronological only when the text sorts that way: a zero-padded year-first form
        // does, while day-first text sorts by day number first.
        statement.bindText(3, entity.date)
        statement.bindText(4, entity.time)
        val _tmp: String = __converters.fromEventType(entity.eventType)
        statement.bindText(5, _tmp)
        statement.bindText(6, entity.notes)
        statement.bindLong(7, entity.addedAt)
      }
    }
    // Feedback rows replace any conflicting row. liked is stored as 1 or 0, which is the value
    // getLikedOutfits filters on.
    this.__insertAdapterOfOutfitFeedback = object : EntityInsertAdapter<OutfitFeedback>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `outfit_feedback` (`id`,`outfitSummary`,`liked`,`comment`,`occasion`,`season`,`createdAt`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: OutfitFeedback) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.outfitSummary)
        val _tmp: Int = if (entity.liked) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        statement.bindText(4, entity.comment)
        statement.bindText(5, entity.occasion)
        statement.bindText(6, entity.season)
        statement.bindLong(7, entity.createdAt)
      }
    }
    // Deletes the clothing row with the entity's id. If no row has that id, the statement affects
    // nothing and raises no error.
    this.__deleteAdapterOfClothingItem = object : EntityDeleteOrUpdateAdapter<ClothingItem>() {
      protected override fun createQuery(): String =
          "DELETE FROM `clothing_items` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ClothingItem) {
        statement.bindText(1, entity.id)
      }
    }
    this.__deleteAdapterOfAgendaEvent = object : EntityDeleteOrUpdateAdapter<AgendaEvent>() {
      protected override fun createQuery(): String =
          "DELETE FROM `agenda_events` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AgendaEvent) {
        statement.bindText(1, entity.id)
      }
    }
    // With UPDATE OR ABORT, a constraint violation aborts this statement, undoes its changes and
    // surfaces as an exception from updateClothing. An id with no matching row updates zero rows
    // without error.
    this.__updateAdapterOfClothingItem = object : EntityDeleteOrUpdateAdapter<ClothingItem>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `clothing_items` SET `id` = ?,`label` = ?,`category` = ?,`colorHex` = ?,`colorName` = ?,`season` = ?,`brand` = ?,`photoPath` = ?,`cleanPhotoPath` = ?,`addedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ClothingItem) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.label)
        val _tmp: String = __converters.fromClothingCategory(entity.category)
        statement.bindText(3, _tmp)
        statement.bindText(4, entity.colorHex)
        statement.bindText(5, entity.colorName)
        val _tmp_1: String = __converters.fromSeason(entity.season)
        statement.bindText(6, _tmp_1)
        statement.bindText(7, entity.brand)
        statement.bindText(8, entity.photoPath)
        statement.bindText(9, entity.cleanPhotoPath)
        statement.bindLong(10, entity.addedAt)
        // The id is bound twice, at 1 for the SET and at 11 for the WHERE match, both from
        // entity.id. The update therefore rewrites every other column of the matched row but never
        // moves it to a different id.
        statement.bindText(11, entity.id)
      }
    }
  }

  /**
   * The false and true arguments mean a writable connection and a transaction. The suspending call
   * returns once the write has finished, after which observers of user_profile such as getProfile
   * re-emit.
   */
  public override suspend fun saveProfile(profile: UserProfile): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfUserProfile.insert(_connection, profile)
  }

  /**
   * Saving an item whose id already exists replaces that row, so this also works as an overwrite.
   * Afterwards, getAllClothing and getClothingByCategory both re-run.
   */
  public override suspend fun saveClothing(item: ClothingItem): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfClothingItem.insert(_connection, item)
  }

  public override suspend fun saveEvent(event: AgendaEvent): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfAgendaEvent.insert(_connection, event)
  }

  public override suspend fun saveFeedback(feedback: OutfitFeedback): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfOutfitFeedback.insert(_connection, feedback)
  }

  /**
   * Only item.id matters here. The row count from the adapter is dropped, so callers cannot tell
   * whether anything was deleted.
   */
  public override suspend fun deleteClothing(item: ClothingItem): Unit = performSuspending(__db,
      false, true) { _connection ->
    __deleteAdapterOfClothingItem.handle(_connection, item)
  }

  public override suspend fun deleteEvent(event: AgendaEvent): Unit = performSuspending(__db, false,
      true) { _connection ->
    __deleteAdapterOfAgendaEvent.handle(_connection, event)
  }

  /**
   * Unlike saveClothing, this never inserts: an item whose id is absent leaves the table
   * unchanged.
   */
  public override suspend fun updateClothing(item: ClothingItem): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfClothingItem.handle(_connection, item)
  }

  /**
   * Emits the profile row, or null when the table is empty, and emits again after each write to
   * user_profile. LIMIT 1 with no ORDER BY takes whichever row SQLite yields first if more than
   * one exists.
   */
  public override fun getProfile(): Flow<UserProfile?> {
    val _sql: String = "SELECT * FROM user_profile LIMIT 1"
    // false runs the query outside a transaction. The block runs once per emission with its own
    // prepared statement.
    return createFlow(__db, false, arrayOf("user_profile")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indexes are looked up by name once per run, before stepping. A missing column
        // throws here rather than yielding wrong values, so the per-row reads below can use plain
        // ints.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfGender: Int = getColumnIndexOrThrow(_stmt, "gender")
        val _columnIndexOfAge: Int = getColumnIndexOrThrow(_stmt, "age")
        val _columnIndexOfHeightCm: Int = getColumnIndexOrThrow(_stmt, "heightCm")
        val _columnIndexOfWeightKg: Int = getColumnIndexOrThrow(_stmt, "weightKg")
        val _columnIndexOfProfession: Int = getColumnIndexOrThrow(_stmt, "profession")
        val _columnIndexOfWorkEnvironment: Int = getColumnIndexOrThrow(_stmt, "workEnvironment")
        val _columnIndexOfLifestyleText: Int = getColumnIndexOrThrow(_stmt, "lifestyleText")
        val _columnIndexOfHairColor: Int = getColumnIndexOrThrow(_stmt, "hairColor")
        val _columnIndexOfEyeColor: Int = getColumnIndexOrThrow(_stmt, "eyeColor")
        val _columnIndexOfSkinTone: Int = getColumnIndexOrThrow(_stmt, "skinTone")
        val _columnIndexOfStyleDNA: Int = getColumnIndexOrThrow(_stmt, "styleDNA")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photoPath")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfIsProfileComplete: Int = getColumnIndexOrThrow(_stmt,
            "isProfileComplete")
        val _result: UserProfile?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpGender: String
          _tmpGender = _stmt.getText(_columnIndexOfGender)
          val _tmpAge: Int
          // This narrowing mirrors the widening in the insert bind. toInt keeps only the low 32
          // bits, so an age written by this DAO comes back exactly.
          _tmpAge = _stmt.getLong(_columnIndexOfAge).toInt()
          val _tmpHeightCm: Float
          // Converts the Double back to Float. A value such as 175.5 written from a Float comes
          // back unchanged, since widening a Float to Double loses nothing.
          _tmpHeightCm = _stmt.getDouble(_columnIndexOfHeightCm).toFloat()
          val _tmpWeightKg: Float
          _tmpWeightKg = _stmt.getDouble(_columnIndexOfWeightKg).toFloat()
          val _tmpProfession: String
          _tmpProfession = _stmt.getText(_columnIndexOfProfession)
          val _tmpWorkEnvironment: String
          _tmpWorkEnvironment = _stmt.getText(_columnIndexOfWorkEnvironment)
          val _tmpLifestyleText: String
          _tmpLifestyleText = _stmt.getText(_columnIndexOfLifestyleText)
          val _tmpHairColor: String
          _tmpHairColor = _stmt.getText(_columnIndexOfHairColor)
          val _tmpEyeColor: String
          _tmpEyeColor = _stmt.getText(_columnIndexOfEyeColor)
          val _tmpSkinTone: String
          _tmpSkinTone = _stmt.getText(_columnIndexOfSkinTone)
          val _tmpStyleDNA: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStyleDNA)
          _tmpStyleDNA = __converters.toStringList(_tmp)
          val _tmpPhotoPath: String
          _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          val _tmpCity: String
          _tmpCity = _stmt.getText(_columnIndexOfCity)
          val _tmpIsProfileComplete: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsProfileComplete).toInt()
          // Any non-zero value reads as true, so the 1 written by saveProfile becomes true and 0
          // becomes false.
          _tmpIsProfileComplete = _tmp_1 != 0
          _result = UserProfile(
            id = _tmpId,
            name = _tmpName,
            gender = _tmpGender,
            age = _tmpAge,
            heightCm = _tmpHeightCm,
            weightKg = _tmpWeightKg,
            profession = _tmpProfession,
            workEnvironment = _tmpWorkEnvironment,
            lifestyleText = _tmpLifestyleText,
            hairColor = _tmpHairColor,
            eyeColor = _tmpEyeColor,
            skinTone = _tmpSkinTone,
            styleDNA = _tmpStyleDNA,
            photoPath = _tmpPhotoPath,
            city = _tmpCity,
            isProfileComplete = _tmpIsProfileComplete,
          )
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a converter or getText throws
        // partway through a row.
        _stmt.close()
      }
    }
  }

  /**
   * Emits every clothing item, newest addedAt first, and re-queries whenever clothing_items
   * changes. An empty table yields an empty list, not null.
   */
  public override fun getAllClothing(): Flow<List<ClothingItem>> {
    val _sql: String = "SELECT * FROM clothing_items ORDER BY addedAt DESC"
    return createFlow(__db, false, arrayOf("clothing_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_stmt, "colorHex")
        val _columnIndexOfColorName: Int = getColumnIndexOrThrow(_stmt, "colorName")
        val _columnIndexOfSeason: Int = getColumnIndexOrThrow(_stmt, "season")
        val _columnIndexOfBrand: Int = getColumnIndexOrThrow(_stmt, "brand")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photoPath")
        val _columnIndexOfCleanPhotoPath: Int = getColumnIndexOrThrow(_stmt, "cleanPhotoPath")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _result: MutableList<ClothingItem> = mutableListOf()
        // Each step advances one row, and the loop ends when step returns false. The list
        // therefore holds rows in ORDER BY sequence.
        while (_stmt.step()) {
          val _item: ClothingItem
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpCategory: ClothingCategory
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfCategory)
          // Turns the text back into the category type with the converter that is paired with
          // fromClothingCategory on writes.
          _tmpCategory = __converters.toClothingCategory(_tmp)
          val _tmpColorHex: String
          _tmpColorHex = _stmt.getText(_columnIndexOfColorHex)
          val _tmpColorName: String
          _tmpColorName = _stmt.getText(_columnIndexOfColorName)
          val _tmpSeason: Season
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfSeason)
          _tmpSeason = __converters.toSeason(_tmp_1)
          val _tmpBrand: String
          _tmpBrand = _stmt.getText(_columnIndexOfBrand)
          val _tmpPhotoPath: String
          _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          val _tmpCleanPhotoPath: String
          _tmpCleanPhotoPath = _stmt.getText(_columnIndexOfCleanPhotoPath)
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          _item = ClothingItem(
            id = _tmpId,
            label = _tmpLabel,
            category = _tmpCategory,
            colorHex = _tmpColorHex,
            colorName = _tmpColorName,
            season = _tmpSeason,
            brand = _tmpBrand,
            photoPath = _tmpPhotoPath,
            cleanPhotoPath = _tmpCleanPhotoPath,
            addedAt = _tmpAddedAt,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same mapping as getAllClothing but keeps only one category. The flow still re-runs on
   * any change to clothing_items, including changes to rows of other categories.
   */
  public override fun getClothingByCategory(category: ClothingCategory): Flow<List<ClothingItem>> {
    val _sql: String =
        "SELECT * FROM clothing_items WHERE category = ? ORDER BY addedAt DESC"
    return createFlow(__db, false, arrayOf("clothing_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The SQL has only one placeholder, so the index is fixed at 1.
      val _argIndex: Int = 1
      // Binding happens inside try, so the statement is still closed if converting the category
      // throws.
      try {
        // The filter value is converted with the same function the insert and update adapters use.
        // A stored row matches only if it was written through that converter.
        val _tmp: String = __converters.fromClothingCategory(category)
        _stmt.bindText(_argIndex, _tmp)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_stmt, "colorHex")
        val _columnIndexOfColorName: Int = getColumnIndexOrThrow(_stmt, "colorName")
        val _columnIndexOfSeason: Int = getColumnIndexOrThrow(_stmt, "season")
        val _columnIndexOfBrand: Int = getColumnIndexOrThrow(_stmt, "brand")
        val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photoPath")
        val _columnIndexOfCleanPhotoPath: Int = getColumnIndexOrThrow(_stmt, "cleanPhotoPath")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _result: MutableList<ClothingItem> = mutableListOf()
        while (_stmt.step()) {
          val _item: ClothingItem
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpCategory: ClothingCategory
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfCategory)
          _tmpCategory = __converters.toClothingCategory(_tmp_1)
          val _tmpColorHex: String
          _tmpColorHex = _stmt.getText(_columnIndexOfColorHex)
          val _tmpColorName: String
          _tmpColorName = _stmt.getText(_columnIndexOfColorName)
          val _tmpSeason: Season
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfSeason)
          _tmpSeason = __converters.toSeason(_tmp_2)
          val _tmpBrand: String
          _tmpBrand = _stmt.getText(_columnIndexOfBrand)
          val _tmpPhotoPath: String
          _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
          val _tmpCleanPhotoPath: String
          _tmpCleanPhotoPath = _stmt.getText(_columnIndexOfCleanPhotoPath)
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          _item = ClothingItem(
            id = _tmpId,
            label = _tmpLabel,
            category = _tmpCategory,
            colorHex = _tmpColorHex,
            colorName = _tmpColorName,
            season = _tmpSeason,
            brand = _tmpBrand,
            photoPath = _tmpPhotoPath,
            cleanPhotoPath = _tmpCleanPhotoPath,
            addedAt = _tmpAddedAt,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits all agenda events sorted by their date text, ascending. Events that share a date come in
   * no set order, since time is not part of the sort.
   */
  public override fun getAllEvents(): Flow<List<AgendaEvent>> {
    val _sql: String = "SELECT * FROM agenda_events ORDER BY date ASC"
    return createFlow(__db, false, arrayOf("agenda_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfTime: Int = getColumnIndexOrThrow(_stmt, "time")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "eventType")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _result: MutableList<AgendaEvent> = mutableListOf()
        while (_stmt.step()) {
          val _item: AgendaEvent
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpTime: String
          _tmpTime = _stmt.getText(_columnIndexOfTime)
          val _tmpEventType: EventType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfEventType)
          // Maps the event type text back with the converter that is paired with fromEventType.
          _tmpEventType = __converters.toEventType(_tmp)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          _item = AgendaEvent(
            id = _tmpId,
            title = _tmpTitle,
            date = _tmpDate,
            time = _tmpTime,
            eventType = _tmpEventType,
            notes = _tmpNotes,
            addedAt = _tmpAddedAt,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits at most 30 feedback entries, newest createdAt first; with fewer rows the list is
   * shorter. Any write to outfit_feedback re-runs both this query and getLikedOutfits.
   */
  public override fun getRecentFeedback(): Flow<List<OutfitFeedback>> {
    val _sql: String = "SELECT * FROM outfit_feedback ORDER BY createdAt DESC LIMIT 30"
    return createFlow(__db, false, arrayOf("outfit_feedback")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOutfitSummary: Int = getColumnIndexOrThrow(_stmt, "outfitSummary")
        val _columnIndexOfLiked: Int = getColumnIndexOrThrow(_stmt, "liked")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfOccasion: Int = getColumnIndexOrThrow(_stmt, "occasion")
        val _columnIndexOfSeason: Int = getColumnIndexOrThrow(_stmt, "season")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<OutfitFeedback> = mutableListOf()
        while (_stmt.step()) {
          val _item: OutfitFeedback
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOutfitSummary: String
          _tmpOutfitSummary = _stmt.getText(_columnIndexOfOutfitSummary)
          val _tmpLiked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfLiked).toInt()
          // Any non-zero stored value reads as liked.
          _tmpLiked = _tmp != 0
          val _tmpComment: String
          _tmpComment = _stmt.getText(_columnIndexOfComment)
          val _tmpOccasion: String
          _tmpOccasion = _stmt.getText(_columnIndexOfOccasion)
          val _tmpSeason: String
          // Season is read as plain text here, unlike the clothing season column, which goes
          // through the Season converter.
          _tmpSeason = _stmt.getText(_columnIndexOfSeason)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = OutfitFeedback(
            id = _tmpId,
            outfitSummary = _tmpOutfitSummary,
            liked = _tmpLiked,
            comment = _tmpComment,
            occasion = _tmpOccasion,
            season = _tmpSeason,
            createdAt = _tmpCreatedAt,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits up to 10 liked entries, newest first. The WHERE clause matches the 1 that the insert
   * adapter writes for liked = true, so every row returned maps to liked = true.
   */
  public override fun getLikedOutfits(): Flow<List<OutfitFeedback>> {
    val _sql: String =
        "SELECT * FROM outfit_feedback WHERE liked = 1 ORDER BY createdAt DESC LIMIT 10"
    return createFlow(__db, false, arrayOf("outfit_feedback")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOutfitSummary: Int = getColumnIndexOrThrow(_stmt, "outfitSummary")
        val _columnIndexOfLiked: Int = getColumnIndexOrThrow(_stmt, "liked")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfOccasion: Int = getColumnIndexOrThrow(_stmt, "occasion")
        val _columnIndexOfSeason: Int = getColumnIndexOrThrow(_stmt, "season")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<OutfitFeedback> = mutableListOf()
        while (_stmt.step()) {
          val _item: OutfitFeedback
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOutfitSummary: String
          _tmpOutfitSummary = _stmt.getText(_columnIndexOfOutfitSummary)
          val _tmpLiked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfLiked).toInt()
          _tmpLiked = _tmp != 0
          val _tmpComment: String
          _tmpComment = _stmt.getText(_columnIndexOfComment)
          val _tmpOccasion: String
          _tmpOccasion = _stmt.getText(_columnIndexOfOccasion)
          val _tmpSeason: String
          _tmpSeason = _stmt.getText(_columnIndexOfSeason)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = OutfitFeedback(
            id = _tmpId,
            outfitSummary = _tmpOutfitSummary,
            liked = _tmpLiked,
            comment = _tmpComment,
            occasion = _tmpOccasion,
            season = _tmpSeason,
            createdAt = _tmpCreatedAt,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list, because Converters is constructed directly in this class and no
     * converter instance has to be supplied from outside.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
