// Stand-in for the Gemini SDK and its model together (com.google.ai.client.generativeai), which no
// registry here serves and whose service needs the internet. It makes no network call and keeps no
// state: each reply is computed from the request, in the JSON shape that the prompts ask for.
package com.google.ai.client.generativeai

import android.graphics.Bitmap
import com.google.ai.client.generativeai.type.Content
import com.google.ai.client.generativeai.type.GenerateContentResponse
import com.google.ai.client.generativeai.type.GenerationConfig
import com.google.ai.client.generativeai.type.content

/**
 * Any apiKey and modelName are accepted and generationConfig is never read here, while the real
 * model sends them to the service, which rejects an invalid key.
 */
class GenerativeModel(
    val modelName: String,
    val apiKey: String,
    val generationConfig: GenerationConfig? = null,
) {
    suspend fun generateContent(prompt: String): GenerateContentResponse = generateContent(content { text(prompt) })

    suspend fun generateContent(content: Content): GenerateContentResponse {
        val image = content.images.firstOrNull()
        // The reply depends only on whether an image is present. With one, the text parts are
        // ignored, unlike the real model, which answers the whole prompt together.
        return GenerateContentResponse(if (image != null) describeImage(image) else suggestOutfit(content.texts.joinToString("\n")))
    }

    /** The image's average colour, as the photo prompts' colorHex, dominantColor, colorName and description. */
    private fun describeImage(bitmap: Bitmap): String {
        var r = 0L; var g = 0L; var b = 0L
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        pixels.forEach { r += (it shr 16) and 0xFF; g += (it shr 8) and 0xFF; b += it and 0xFF }
        val n = pixels.size.coerceAtLeast(1)
        val hex = String.format("#%02X%02X%02X", r / n, g / n, b / n)
        val name = colorName((r / n).toInt(), (g / n).toInt(), (b / n).toInt())
        return """{"colorHex": "$hex", "colorName": "$name", "description": "$name renkli kıyafet", "dominantColor": "$hex"}"""
    }

    /** A Turkish colour name by the colour's lightness, saturation and hue. */
    private fun colorName(r: Int, g: Int, b: Int): String {
        val max = maxOf(r, g, b); val min = minOf(r, g, b); val range = (max - min).toFloat()
        val lightness = (max + min) / 510f
        if (lightness < 0.15f) return "Siyah"
        if (lightness > 0.9f) return "Beyaz"
        if (range < 40) return "Gri"
        val hue = when (max) {
            r -> (60 * (g - b) / range + 360) % 360
            g -> 60 * (b - r) / range + 120
            else -> 60 * (r - g) / range + 240
        }
        return when {
            hue < 15 || hue >= 330 -> if (lightness > 0.7f) "Pembe" else "Kırmızı"
            hue < 40 -> "Turuncu"
            hue < 70 -> "Sarı"
            hue < 170 -> "Yeşil"
            hue < 260 -> "Mavi"
            hue < 300 -> "Mor"
            else -> "Pembe"
        }
    }

    /** An outfit from the prompt's own lines: the user, the occasion, the weather and the wardrobe. */
    private fun suggestOutfit(prompt: String): String {
        val lines = prompt.lines().map { it.trim() }
        fun value(vararg labels: String) = labels.firstNotNullOfOrNull { label ->
            lines.firstOrNull { it.startsWith(label) }?.removePrefix(label)?.trim()
        }.orEmpty()
        fun listUnder(header: String): List<String> {
            val start = lines.indexOfFirst { it.startsWith(header) }
            if (start < 0) return emptyList()
            return lines.drop(start + 1).takeWhile { it.startsWith("- ") }.map { it.removePrefix("- ").trim() }
        }
        val name = value("- İsim:")
        val occasion = value("ETKİNLİK:", "- Etkinlik:")
        val weather = value("HAVA DURUMU:", "- Hava:")
        val wardrobe = listUnder("GARDIROB:").ifEmpty {
            value("- Gardırop:").takeUnless { it.startsWith("Gardırop henüz boş") }
                ?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
        }
        val avoid = listUnder("TEKRAR ENGELİ").map { it.lowercase() }.toSet()
        val pieces = wardrobe.filter { it.lowercase() !in avoid }
        val score = (5 + pieces.size * 2).coerceAtMost(10)
        fun q(s: String) = s.replace("\"", "'")
        return """
            {
              "comment": "${q("$name, $occasion için bu kombin tam sana göre!")}",
              "score": $score,
              "outfit": "${q(pieces.joinToString(" + ").ifEmpty { "Rahat ve sade bir kombin" })}",
              "tip": "${q("Hava: $weather")}",
              "ecommerceQuery": "${q(pieces.firstOrNull() ?: occasion)}",
              "pieces": [${pieces.joinToString(", ") { "\"${q(it)}\"" }}]
            }
        """.trimIndent()
    }
}
