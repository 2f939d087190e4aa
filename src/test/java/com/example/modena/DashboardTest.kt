package com.example.modena

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.example.modena.core.ai.PromptBuilder
import com.example.modena.core.subscription.SubscriptionManager
import com.example.modena.core.subscription.Tier
import com.example.modena.data.db.ModenaDatabase
import com.example.modena.data.model.AgendaEvent
import com.example.modena.data.model.ClothingCategory
import com.example.modena.data.model.ClothingItem
import com.example.modena.data.model.EventType
import com.example.modena.data.repository.AgendaRepository
import com.example.modena.data.repository.ClosetRepository
import com.example.modena.stubs.WeatherStub
import com.example.modena.ui.dashboard.DashboardViewModel
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Calendar
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DashboardTest {
    @get:Rule(order = 0)
    val device = DeviceRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private val context get() = TestSupport.context

    /** A complete profile in Trabzon, two wardrobe pieces and a work event; then the app starts. */
    private fun startWithWardrobe(withKey: Boolean = true): ActivityScenario<MainActivity> {
        TestSupport.completeProfile()
        if (withKey) TestSupport.setApiKey()
        runBlocking {
            ClosetRepository(context).save(ClothingItem(label = "Beyaz Gömlek", category = ClothingCategory.SHIRT, addedAt = 1))
            ClosetRepository(context).save(ClothingItem(label = "Lacivert Pantolon", category = ClothingCategory.PANTS, addedAt = 2))
            AgendaRepository(context).save(AgendaEvent(title = "Sunum", eventType = EventType.WORK))
        }
        return ActivityScenario.launch(MainActivity::class.java).also { rule.waitForText("Kombin Öner") }
    }

    /** The dashboard scrolls, so a node further down is brought into view first. */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun askForOutfit() {
        click("Kombin Öner")
        rule.waitForText("Parçalar:")
    }

    @Test
    fun outfitUsesWardrobeAgendaAndWeatherAndOverusedPiecesAreDropped() {
        startWithWardrobe()
        askForOutfit()
        rule.onNodeWithText("Parçalar: Lacivert Pantolon (Pantolon), Beyaz Gömlek (Gömlek)").assertExists()
        rule.onNodeWithText("Ayşe, İş — Sunum", substring = true).assertExists()
        val degrees = WeatherStub.temperature(41.18, Calendar.getInstance().get(Calendar.MONTH) + 1).toInt()
        rule.onNodeWithText("Hava: Bugün Trabzon'de açık, sıcaklık $degrees derece.").assertExists()
        rule.onNodeWithText("Kombinin tüm parçaları", substring = true).assertExists()
        TestSupport.idleFor(6000)
        rule.onNodeWithText("Kombinin tüm parçaları", substring = true).assertDoesNotExist()
        // Both pieces were in the last three outfits, so the fourth prompt forbids them
        repeat(2) { askForOutfit() }
        click("Kombin Öner")
        rule.waitForText("Rahat ve sade bir kombin")
    }

    @Test
    fun missingKeyShowsTheErrorUntilOneIsSaved() {
        startWithWardrobe(withKey = false)
        click("Kombin Öner")
        rule.waitForText("API Anahtarı bulunamadı")
        rule.onNodeWithText("Gemini API anahtarı eksik", substring = true).performClick()
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("my-key")
        rule.onNodeWithText("Kaydet").performClick()
        rule.onNodeWithText("Gemini API anahtarı eksik", substring = true).assertDoesNotExist()
        click("Tekrar Dene")
        rule.waitForText("Parçalar:")
    }

    @Test
    fun likeAndCommentAreStoredForTheNextPrompt() {
        startWithWardrobe()
        askForOutfit()
        rule.onNodeWithContentDescription("Beğendim").performScrollTo().performClick()
        rule.onNode(hasSetTextAction() and hasText("Yorumun")).performScrollTo().performTextInput("Renkler çok güzel")
        click("Gönder")
        rule.waitForIdle()
        val feedback = runBlocking {
            val dao = ModenaDatabase.get(context).dao()
            var rows = dao.getRecentFeedback().first()
            for (i in 1..50) { if (rows.size == 2) break; Thread.sleep(20); rows = dao.getRecentFeedback().first() }
            rows
        }
        assertEquals(2, feedback.size)
        assertTrue(feedback.all { it.outfitSummary == "Lacivert Pantolon (Pantolon) + Beyaz Gömlek (Gömlek)" })
        assertEquals(listOf(true), feedback.filter { it.comment.isEmpty() }.map { it.liked })
        val prompt = PromptBuilder.buildOutfitPrompt(TestSupport.completeProfile(), "", "", emptyList(), emptyList(), feedback, emptyList())
        assertTrue(prompt.contains("KULLANICI TERCİHLERİ"))
        assertTrue(prompt.contains("(not: Renkler çok güzel)"))
    }

    @Test
    fun emptyProfileLeadsToTheProfile() {
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("Profilini Oluştur")
        rule.onNodeWithText("Profilini Oluştur").performClick()
        rule.waitForText("Önce adın ne?")
    }

    @Test
    fun quotaOpensTheLimitDialogWhereAdsGiveACreditAndCodesAreRefused() {
        startWithWardrobe()
        askForOutfit()
        click("Görselini Oluştur")
        rule.onNodeWithText("Hangi fotoğrafın?").assertExists()
        rule.onNodeWithText("Vazgeç").performClick()
        SubscriptionManager(context).incrementImageCount()
        click("Görselini Oluştur")
        rule.onNodeWithText("Free paketinde günde 1 görsel oluşturabilirsin.").assertExists()
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("ANY-CODE")
        rule.onNodeWithText("Kodu Etkinleştir").performClick()
        rule.waitForIdle()
        assertEquals(Tier.FREE, SubscriptionManager(context).getSubscriptionInfo().tier)
        (0..2).forEach { rule.onNodeWithText("Reklam İzle ($it/3)").performClick() }
        rule.onNodeWithText("Reklam İzle (0/3)").assertExists()
        rule.onNodeWithText("Kapat").performClick()
        click("Görselini Oluştur")
        rule.onNodeWithText("Hangi fotoğrafın?").assertExists()
    }

    @Test
    fun outfitImageIsDrawnSavedChargedAndShared() {
        val photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF7B5EA7.toInt()) }
        File(context.filesDir, "last_user_photo.jpg").outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val scenario = startWithWardrobe()
        askForOutfit()
        click("Görselini Oluştur")
        rule.onNodeWithText("Son fotoğrafı kullan").performClick()
        rule.waitForText("Gemini görselini hazırlıyor")

        // The page's side: signed in, each script answered, the image handed to ModenaBridge
        var webView: WebView? = null
        scenario.onActivity { webView = findWebView(it.window.decorView) }
        assertEquals("https://gemini.google.com/app", shadowOf(webView!!).lastLoadedUrl)
        val png = java.io.ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val sentPrompt = TestSupport.playGeminiPage(webView!!, png, rule::waitForIdle) {
            rule.onAllNodesWithContentDescription("Kombin görseli").fetchSemanticsNodes().isNotEmpty()
        }
        rule.waitForIdle()
        rule.onNodeWithContentDescription("Kombin görseli").assertExists()
        assertTrue(sentPrompt, sentPrompt.contains("Etkinlik: İş — Sunum") && sentPrompt.contains("Modern bir ofis"))
        assertEquals(1, File(context.filesDir, "outfit_images").listFiles()!!.size)
        assertFalse(SubscriptionManager(context).canGenerateImage())

        click("Paylaş")
        rule.onNode(hasText("Paylaş") and hasAnyAncestor(isDialog())).performClick()
        rule.waitForIdle()
        var chooser: Intent? = null
        for (i in 1..50) {
            scenario.onActivity { chooser = shadowOf(it).nextStartedActivity }
            if (chooser != null) break
            Thread.sleep(20)
            rule.waitForIdle()
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val share = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val stream = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", stream.scheme)
        assertEquals("com.example.modena.fileprovider", stream.authority)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("/10"))
    }

    @Test
    fun newPhotoIsCopiedOffTheMainThread() {
        val uri = Uri.parse("content://photos/1")
        val reader = AtomicReference<Thread>()
        shadowOf(context.contentResolver).registerInputStream(uri, object : ByteArrayInputStream(byteArrayOf(1, 2, 3)) {
            override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, len).also { reader.compareAndSet(null, Thread.currentThread()) }
        })
        DashboardViewModel(context as Application).onImageSelected(uri)
        val copy = File(context.filesDir, "last_user_photo.jpg")
        for (i in 1..100) { if (copy.length() == 3L) break; Thread.sleep(20) }
        assertEquals(3L, copy.length())
        assertNotSame(Looper.getMainLooper().thread, reader.get())
    }

    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
