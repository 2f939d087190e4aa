package com.example.modena

import android.graphics.Bitmap
import android.net.Uri
import com.example.modena.core.ai.GeminiImageService
import com.example.modena.core.ai.GeminiService
import com.example.modena.core.ai.PromptBuilder
import com.example.modena.core.subscription.SubscriptionManager
import com.example.modena.core.subscription.Tier
import com.example.modena.core.weather.WeatherService
import com.example.modena.stubs.WeatherStub
import java.io.File
import java.net.ServerSocket
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ServicesTest {
    @get:Rule
    val device = DeviceRule()

    private val gemini get() = GeminiService(TestSupport.context)

    private fun outfitPrompt(overused: List<String> = emptyList()) = PromptBuilder.buildOutfitPrompt(
        profile = TestSupport.completeProfile(),
        weatherText = "Bugün Trabzon'de açık, sıcaklık 9 derece.",
        occasion = "İş — Sunum",
        wardrobeItems = listOf("Beyaz Gömlek (Gömlek)", "Lacivert Pantolon (Pantolon)"),
        styleDNA = listOf("Minimal"),
        recentFeedback = emptyList(),
        previousOutfits = emptyList(),
        overusedPieces = overused
    )

    @Test
    fun outfitFromPromptUsesTheWardrobeLessOverusedPieces() = runBlocking {
        TestSupport.setApiKey()
        val outfit = gemini.generateOutfitFromPrompt(outfitPrompt()).getOrThrow()
        assertEquals(listOf("Beyaz Gömlek (Gömlek)", "Lacivert Pantolon (Pantolon)"), outfit.pieces)
        assertTrue(outfit.comment, outfit.comment.contains("Ayşe") && outfit.comment.contains("İş — Sunum"))
        assertTrue(outfit.tip, outfit.tip.contains("9 derece"))
        assertTrue(outfit.score in 0f..10f)
        val fresh = gemini.generateOutfitFromPrompt(outfitPrompt(listOf("beyaz gömlek (gömlek)"))).getOrThrow()
        assertEquals(listOf("Lacivert Pantolon (Pantolon)"), fresh.pieces)
    }

    @Test
    fun outfitSuggestionNamesTheWardrobePieces() = runBlocking {
        TestSupport.setApiKey()
        val outfit = gemini.generateOutfitSuggestion(
            "Ayşe", "Kadın", 28, "Mimar", "Buğday", "Siyah", "Güneşli, 20 derece", "İzmir",
            "Düğün", listOf("Kırmızı Elbise", "Topuklu Ayakkabı"), listOf("Şık")
        ).getOrThrow()
        assertEquals("Kırmızı Elbise + Topuklu Ayakkabı", outfit.outfit)
        assertTrue(outfit.comment.contains("Düğün"))
    }

    @Test
    fun blankKeyFailsWithApiKeyMissing() = runBlocking {
        assertEquals("API_KEY_MISSING", gemini.generateOutfitFromPrompt(outfitPrompt()).exceptionOrNull()?.message)
    }

    @Test
    fun clothingPhotoGivesItsColourAndAnUnreadableOneFails() = runBlocking {
        TestSupport.setApiKey()
        val file = File(TestSupport.context.cacheDir, "shirt.png")
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFC62828.toInt()) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val item = gemini.analyzeClothing(Uri.fromFile(file)).getOrThrow()
        assertEquals(listOf("#C62828", "Kırmızı"), listOf(item.colorHex, item.colorName))
        val reply = gemini.removeBackground(Uri.fromFile(file)).getOrThrow()
        assertTrue(reply.contains("\"dominantColor\": \"#C62828\"") && reply.contains("\"description\": \"Kırmızı"))
        val missing = gemini.analyzeClothing(Uri.fromFile(File(file.parent, "none.png")))
        assertEquals("Fotoğraf yüklenemedi", missing.exceptionOrNull()?.message)
    }

    @Test
    fun secondImageWaitsForTheReloadedPageBeforeSendingItsPrompt() {
        val service = GeminiImageService(TestSupport.context).apply { initialize() }
        val png = java.io.ByteArrayOutputStream().also {
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val first = CoroutineScope(Dispatchers.Main).async { service.generateOutfitImage("İlk", null) }
        TestSupport.idleFor(100)
        assertEquals("İlk", TestSupport.playGeminiPage(service.getWebView()!!, png, {}) { first.isCompleted })
        assertTrue(first.getCompleted().isSuccess)

        val second = CoroutineScope(Dispatchers.Main).async { service.generateOutfitImage("İkinci", null) }
        TestSupport.idleFor(2500)
        assertFalse(shadowOf(service.getWebView()!!).lastEvaluatedJavascript.contains("atob('"))
        assertEquals("İkinci", TestSupport.playGeminiPage(service.getWebView()!!, png, {}) { second.isCompleted })
        assertTrue(second.getCompleted().isSuccess)
    }

    @Test
    fun activationCodeIsRefusedAndTheTierStaysFree() = runBlocking {
        val manager = SubscriptionManager(TestSupport.context)
        assertEquals("Geçersiz aktivasyon kodu.", manager.activateCode("ANY-CODE").exceptionOrNull()?.message)
        assertEquals(Tier.FREE, manager.getSubscriptionInfo().tier)
    }

    @Test
    fun weatherComesFromTheServiceAndFailsWithNothingListening() = runBlocking {
        val weather = WeatherService().getWeather("Trabzon").getOrThrow()
        val expected = WeatherStub.temperature(41.18, Calendar.getInstance().get(Calendar.MONTH) + 1).toInt()
        assertEquals("Trabzon", weather.city)
        assertEquals(expected, weather.tempC)
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("modena.weather.url", "http://127.0.0.1:$port")
        assertTrue(WeatherService().getWeather("Trabzon").isFailure)
    }
}
