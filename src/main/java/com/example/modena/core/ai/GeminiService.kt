/*
 * Uses a Gemini flash model to turn a clothing photo into wardrobe metadata, to describe a
 * garment, and to produce outfit suggestions from a user profile or from a prompt the caller
 * writes. Each public suspend method builds a fresh model through flashModel and sends a prompt.
 * The photo methods also send a downscaled bitmap. Every exception, including a missing API key,
 * is caught and returned as Result.failure. Replies have their markdown fences stripped by
 * cleanJson and are then read field by field with regex helpers instead of a JSON parser, with
 * fallback values for missing or invalid fields.
 */
package com.example.modena.core.ai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.example.modena.core.config.SettingsManager
import com.example.modena.data.model.ClothingCategory
import com.example.modena.data.model.Season
import com.google.ai.client.generativeai.GenerativeModel
import com.google.ai.client.generativeai.type.content
import com.google.ai.client.generativeai.type.generationConfig

class GeminiService(private val context: Context) {

    /**
     * The model is rebuilt on every request, so a key changed in SettingsManager takes effect on
     * the next call. A blank key throws API_KEY_MISSING, which each caller's catch turns into
     * Result.failure.
     */
    private fun flashModel(): GenerativeModel {
        val key = SettingsManager.getApiKey(context)
        if (key.isBlank()) throw Exception("API_KEY_MISSING")
        return GenerativeModel(
            modelName = "gemini-2.5-flash",
            apiKey = key,
            generationConfig = generationConfig {
                temperature = 0.4f
                maxOutputTokens = 50000
            }
        )
    }

    // ── Fotoğraftan JSON parse et → metadata döner ───────────────────
    suspend fun analyzeClothing(uri: Uri): Result<ClothingAnalysis> {
        return try {
            // This early return happens before flashModel runs, so an unreadable photo fails with
            // this message even when no API key is set.
            val bitmap = loadBitmap(uri) ?: return Result.failure(Exception("Fotoğraf yüklenemedi"))
            val model = flashModel()

            val prompt = """
                Bu kıyafet fotoğrafını analiz et.
                SADECE şu JSON formatında yanıt ver, başka hiçbir şey yazma:
                {
                  "label": "kıyafetin Türkçe kısa adı (örn: Beyaz Slim Fit Gömlek)",
                  "category": "SHIRT|TSHIRT|SWEATER|JACKET|COAT|PANTS|SKIRT|DRESS|SHOES|ACCESSORY|OTHER",
                  "colorHex": "#RRGGBB",
                  "colorName": "rengin Türkçe adı",
                  "season": "SPRING|SUMMER|AUTUMN|WINTER|ALL"
                }
            """.trimIndent()

            val response = model.generateContent(content {
                image(bitmap)
                text(prompt)
            })

            val raw = response.text ?: ""
            val json = cleanJson(raw)
            Result.success(parseClothingJson(json))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ── Kıyafeti tanımla → modelin ham metin yanıtını döner ──────────
    suspend fun removeBackground(uri: Uri): Result<String> {
        return try {
            val bitmap = loadBitmap(uri) ?: return Result.failure(Exception("Fotoğraf yüklenemedi"))
            val model = flashModel()

            val prompt = """
                Bu kıyafetin arka planını zihinsel olarak sil ve sadece kıyafeti tanımla.
                Kıyafetin türü, rengi ve deseni hakkında kısa bir açıklama yap.
                Bu açıklamayı gardıroba kayıt için kullanacağız.
                SADECE şu JSON formatında yanıt ver:
                {
                  "description": "kıyafet açıklaması",
                  "dominantColor": "#RRGGBB"
                }
            """.trimIndent()

            val response = model.generateContent(content {
                image(bitmap)
                text(prompt)
            })

            // The raw reply is returned without cleanJson, so the caller may receive JSON still
            // wrapped in code fences.
            Result.success(response.text ?: "")
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ── Kombin öner ──────────────────────────────────────────────────
    // Tek çağrı — 2.5 Flash → JSON döner
    suspend fun generateOutfitSuggestion(
        userName: String, gender: String, age: Int, profession: String,
        skinTone: String, hairColor: String, weatherText: String, city: String,
        occasion: String, wardrobeItems: List<String>, styleDNA: List<String>
    ): Result<OutfitResult> {
        return try {
            // An empty wardrobe is replaced by a fixed placeholder so the prompt line is never
            // blank. An empty styleDNA list simply yields an empty string.
            val wardrobe = if (wardrobeItems.isEmpty()) "Gardırop henüz boş"
                           else wardrobeItems.joinToString(", ")
            val dna = styleDNA.joinToString(", ")

            val prompt = """
                Sen Modena adında samimi, uzman bir stil danışmanısın.

                Kullanıcı bilgileri:
                - İsim: $userName
                - Cinsiyet: $gender
                - Yaş: $age
                - Meslek: $profession
                - Ten rengi: $skinTone
                - Saç rengi: $hairColor
                - Şehir: $city
                - Hava: $weatherText
                - Etkinlik: $occasion
                - Stil tercihi: $dna
                - Gardırop: $wardrobe

                Bu kullanıcıya bugün için bir kombin öner.
                Gardıropta parça varsa onları kullan, yoksa genel öner.

                SADECE şu JSON formatında yanıt ver:
                {
                  "comment": "samimi stilist yorumu, max 100 karakter, sen dili kullan",
                  "score": 8.5,
                  "outfit": "kombin detayı: hangi parçalar, nasıl giyilmeli",
                  "tip": "tek cümle stil ipucu",
                  "missingPiece": "eksik veya tamamlayıcı parça önerisi",
                  "ecommerceQuery": "trendyol arama terimi Türkçe (örn: slim fit lacivert pantolon erkek)"
                }
            """.trimIndent()

            val model = flashModel()
            // Text-only request with no image, unlike the two photo methods.
            val response = model.generateContent(prompt)
            val json = cleanJson(response.text ?: "")
            Result.success(parseOutfitJson(json))
        } catch (e: Exception) { Result.failure(e) }
    }

    /**
     * The caller's prompt must ask for the same keys that parseOutfitJson reads, or the result
     * falls back to defaults and empty fields.
     */
    suspend fun generateOutfitFromPrompt(prompt: String): Result<OutfitResult> {
        return try {
            val model = flashModel()
            val response = model.generateContent(prompt)
            val json = cleanJson(response.text ?: "")
            Result.success(parseOutfitJson(json))
        } catch (e: Exception) { Result.failure(e) }
    }

    // ── Yardımcılar ──────────────────────────────────────────────────
    // ── Fotoğrafı yükle + opsiyonel downscale ─────────────────────────
    private fun loadBitmap(uri: Uri): Bitmap? {
        return try {
            val stream = context.contentResolver.openInputStream(uri)
            // If decoding yields null, reading bmp.width below throws, and the catch turns that
            // into a null return.
            var bmp = BitmapFactory.decodeStream(stream)
            stream?.close()
            // Uzun kenarı 768px'e sınırla
            val maxDim = 768
            if (bmp.width > maxDim || bmp.height > maxDim) {
                // The smaller ratio keeps the aspect ratio with the long side at 768. For example,
                // 3000x2000 gives scale min(0.256, 0.384) = 0.256, which produces 768x512.
                val scale = minOf(maxDim.toFloat() / bmp.width, maxDim.toFloat() / bmp.height)
                bmp = Bitmap.createScaledBitmap(bmp,
                    (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true)
            }
            bmp
        } catch (_: Exception) { null }
    }

    private fun cleanJson(raw: String): String {
        // "```json" must be removed before "```", otherwise a fenced reply would keep a leading
        // "json". Text without fences passes through with only trimming.
        return raw.trim().removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
    }

    // ── JSON parse ────────────────────────────────────────────────────
    private fun extract(json: String, key: String): String {
        // Returns the first quoted, non-empty string value for the key. An empty value like ""
        // does not match, so it counts the same as a missing key and returns "".
        val m = Regex(""""$key"\s*:\s*"([^"]+)"""").find(json)
        return m?.groupValues?.get(1) ?: ""
    }

    private fun extractFloat(json: String, key: String): Float {
        // Only digits and dots are captured, so "score": 8.5 gives 8.5. A missing score, or one
        // the float conversion rejects, gives 7.
        val m = Regex(""""$key"\s*:\s*([\d.]+)""").find(json)
        return m?.groupValues?.get(1)?.toFloatOrNull() ?: 7f
    }

    private fun extractArray(json: String, key: String): List<String> {
        // First captures everything between the brackets, then collects each quoted item, trimmed,
        // skipping blank ones. For example, ["a", " b "] gives [a, b].
        val m = Regex(""""$key"\s*:\s*\[([^\]]*)\]""").find(json)
        return m?.groupValues?.get(1)
            ?.let { Regex(""""([^"]+)"""").findAll(it).map { mr -> mr.groupValues[1].trim() }.filter { s -> s.isNotBlank() }.toList() }
            ?: emptyList()
    }

    private fun parseClothingJson(json: String) = ClothingAnalysis(
        label = extract(json, "label").ifEmpty { "Kıyafet" },
        category = try { ClothingCategory.valueOf(extract(json, "category")) } catch (_: Exception) { ClothingCategory.OTHER },
        colorHex = extract(json, "colorHex").ifEmpty { "#9D88C4" },
        colorName = extract(json, "colorName").ifEmpty { "Mor" },
        season = try { Season.valueOf(extract(json, "season")) } catch (_: Exception) { Season.ALL }
    )

    private fun parseOutfitJson(json: String): OutfitResult {
        val comment = extract(json, "comment").ifEmpty { "Harika bir kombin!" }
        val outfit  = extract(json, "outfit")
        // A model score of 12 is clamped to 10. The fallback of 7 already lies inside the range.
        val score   = extractFloat(json, "score").coerceIn(0f, 10f)
        val tip     = extract(json, "tip")
        val query   = extract(json, "ecommerceQuery")
        // The prompt in generateOutfitSuggestion does not ask for pieces or colors, so these lists
        // stay empty unless the model adds those keys itself.
        val pieces  = extractArray(json, "pieces")
        val colors  = extractArray(json, "colors")
        return OutfitResult("", comment, outfit, score, tip, query, pieces, colors)
    }
}
