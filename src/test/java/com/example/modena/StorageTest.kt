/*
 * Checks that the profile, closet and agenda repositories and the feedback DAO store rows and read
 * them back in their expected order, against the Room database of a Robolectric application.
 * DeviceRule clears the ModenaDatabase singleton before each test, so each test builds its
 * database anew for its own application. Each test runs in runBlocking and reads flows with
 * first(), which takes only the current snapshot.
 */
package com.example.modena

import com.example.modena.data.db.ModenaDatabase
import com.example.modena.data.model.AgendaEvent
import com.example.modena.data.model.ClothingCategory
import com.example.modena.data.model.ClothingItem
import com.example.modena.data.model.OutfitFeedback
import com.example.modena.data.repository.AgendaRepository
import com.example.modena.data.repository.ClosetRepository
import com.example.modena.data.repository.ProfileRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    @get:Rule
    val device = DeviceRule()

    private val context get() = TestSupport.context

    @Test
    fun profileIsSavedAndReplacedUnderItsId() = runBlocking {
        val repo = ProfileRepository(context)
        // A null result shows the database holds no profile before the first save.
        assertNull(repo.getProfile().first())
        // completeProfile already writes this profile through the DAO. The save below must
        // therefore replace that row under the same id, and reading back one profile with the new
        // city and styleDNA confirms the replacement.
        val saved = TestSupport.completeProfile()
        repo.saveProfile(saved.copy(city = "İzmir", styleDNA = listOf("Klasik", "Şık")))
        val read = repo.getProfile().first()!!
        assertEquals(saved.id, read.id)
        assertEquals("İzmir", read.city)
        assertEquals(listOf("Klasik", "Şık"), read.styleDNA)
        assertEquals(true, read.isProfileComplete)
    }

    @Test
    fun clothingIsReadBackByCategoryNewestFirst() = runBlocking {
        val repo = ClosetRepository(context)
        // addedAt values of 1 and 2 fix the order: newest first puts Mavi Gömlek (2) before Beyaz
        // Gömlek (1).
        repo.save(ClothingItem(label = "Beyaz Gömlek", category = ClothingCategory.SHIRT, addedAt = 1))
        repo.save(ClothingItem(label = "Mavi Gömlek", category = ClothingCategory.SHIRT, addedAt = 2))
        val jeans = ClothingItem(label = "Kot", category = ClothingCategory.PANTS, addedAt = 3)
        repo.save(jeans)
        // Only SHIRT rows come back; the PANTS row added at 3 is left out although it is newest.
        assertEquals(listOf("Mavi Gömlek", "Beyaz Gömlek"), repo.getByCategory(ClothingCategory.SHIRT).first().map { it.label })
        repo.update(jeans.copy(label = "Siyah Kot"))
        // The assertion below expects the update and then the delete of jeans to reach the saved
        // row, leaving only the two shirts.
        repo.delete(jeans)
        assertEquals(listOf("Mavi Gömlek", "Beyaz Gömlek"), repo.getAll().first().map { it.label })
    }

    @Test
    fun agendaEventIsDeleted() = runBlocking {
        val repo = AgendaRepository(context)
        // The later date is saved first, so the expected Sunum, Düğün order shows getAll sorts by
        // date and not by insertion.
        val late = AgendaEvent(title = "Düğün", date = "2026-12-20")
        repo.save(late)
        repo.save(AgendaEvent(title = "Sunum", date = "2026-12-16"))
        assertEquals(listOf("Sunum", "Düğün"), repo.getAll().first().map { it.title })
        repo.delete(late)
        assertEquals(listOf("Sunum"), repo.getAll().first().map { it.title })
    }

    @Test
    fun feedbackIsReadNewestFirstAndLikedApart() = runBlocking {
        val dao = ModenaDatabase.get(context).dao()
        // createdAt 1 and 2 make Elbise the newest, so it leads getRecentFeedback and carries the
        // comment checked below.
        dao.saveFeedback(OutfitFeedback(outfitSummary = "Gömlek + Kot", liked = true, createdAt = 1))
        dao.saveFeedback(OutfitFeedback(outfitSummary = "Elbise", liked = false, comment = "Fazla şık", createdAt = 2))
        assertEquals(listOf("Elbise", "Gömlek + Kot"), dao.getRecentFeedback().first().map { it.outfitSummary })
        assertEquals("Fazla şık", dao.getRecentFeedback().first()[0].comment)
        // Only the liked row comes back from getLikedOutfits.
        assertEquals(listOf("Gömlek + Kot"), dao.getLikedOutfits().first().map { it.outfitSummary })
    }
}
