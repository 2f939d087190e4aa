// Stand-in for the Gemini SDK and its model together (com.google.ai.client.generativeai), which no
// registry here serves and whose service needs the internet. It makes no network call and keeps no
// state: each reply is computed from the request, in the JSON shape that the prompts ask for.
package com.google.ai.client.generativeai

import android.graphics.Bitmap
import com.google.ai.client.generativeai.type.Content
import com.google.ai.client.generativeai.type.GenerateContentResponse
import com.google.ai.client.generativeai.type.GenerationConfig
import com.google.ai.client.generativeai.type.content

class GenerativeModel(
    val modelName: String,
    val apiKey: String,
    val generationConfig: GenerationConfig? = null,
) {
    suspend fun generateContent(prompt: String): GenerateContentResponse = generateContent(content { text(prompt) })

    suspend fun generateContent(content: Content): GenerateContentResponse {
        val image = content.images.firstOrNull()
        return GenerateContentResponse(if (image != null) describeImage(image) else suggestOutfit(content.texts.joinToString("\n")))
    }

    /** The image's average colour, as the photo prompts' colorHex and dominantColor. */
    private fun describeImage(bitmap: Bitmap): String {
        var r = 0L; var g = 0L; var b = 0L
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        pixels.forEach { r += (it shr 16) and 0xFF; g += (it shr 8) and 0xFF; b += it and 0xFF }
        val n = pixels.size.coerceAtLeast(1)
        val hex = String.format("#%02X%02X%02X", r / n, g / n, b / n)
        return """{"colorHex": "$hex", "dominantColor": "$hex"}"""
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
