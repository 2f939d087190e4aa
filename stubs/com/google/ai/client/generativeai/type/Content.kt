// Stand-in for the Gemini SDK's request and reply types (com.google.ai.client.generativeai.type),
// which no registry here serves: only the members that GeminiService calls.
package com.google.ai.client.generativeai.type

import android.graphics.Bitmap

class GenerationConfig(val temperature: Float?, val maxOutputTokens: Int?) {
    class Builder {
        var temperature: Float? = null
        var maxOutputTokens: Int? = null
    }
}

fun generationConfig(init: GenerationConfig.Builder.() -> Unit): GenerationConfig =
    GenerationConfig.Builder().apply(init).let { GenerationConfig(it.temperature, it.maxOutputTokens) }

/** One request: its images and its text parts, in order. */
class Content(val images: List<Bitmap>, val texts: List<String>) {
    class Builder {
        val images = mutableListOf<Bitmap>()
        val texts = mutableListOf<String>()
        fun image(image: Bitmap) { images.add(image) }
        fun text(text: String) { texts.add(text) }
    }
}

fun content(init: Content.Builder.() -> Unit): Content =
    Content.Builder().apply(init).let { Content(it.images, it.texts) }

/**
 * The reply text is passed in directly here, while the SDK's response derives its text from the
 * candidates the service returns.
 */
class GenerateContentResponse(val text: String?)
