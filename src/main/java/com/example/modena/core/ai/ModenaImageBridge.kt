/*
 * Receives images from a WebView's JavaScript, either as a base64 data URL or as a remote URL, and
 * stores each one as a file in app-private storage. Each call does its work on a new background
 * thread and writes a file named by timestamp. It then deletes older files in the same folder and
 * posts the new path to onSaved on the main thread. Any exception ends the thread silently, with
 * no callback.
 */
package com.example.modena.core.ai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.JavascriptInterface
import java.io.File
import java.net.URL

class ModenaImageBridge(
    private val context: Context,
    private val onSaved: (String) -> Unit,
) {
    /**
     * Created on first access from a worker thread, and mkdirs does no harm when the folder
     * already exists.
     */
    private val imageDir: File by lazy {
        File(context.filesDir, "outfit_images").also { it.mkdirs() }
    }
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun onImageCaptured(dataUrl: String) {
        Thread {
            try {
                val base64 = dataUrl.substringAfter("base64,")
                val bytes = Base64.decode(base64, Base64.DEFAULT)
                // A payload that does not decode to an image returns early, so nothing is written
                // and onSaved is not called.
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@Thread
                val file = File(imageDir, "outfit_${System.currentTimeMillis()}.png")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 95, it) }
                // Cleanup older images
                imageDir.listFiles()?.forEach { if (it.lastModified() < file.lastModified()) it.delete() }
                main.post { onSaved(file.absolutePath) }
            } catch (_: Exception) {}
        }.start()
    }

    @JavascriptInterface
    fun onImageUrl(url: String) {
        Thread {
            try {
                val target = URL(url)
                val scheme = target.protocol.lowercase()
                // Only http and https URLs are fetched, and any other scheme ends the thread
                // without a callback.
                if (scheme != "https" && scheme != "http") return@Thread
                val conn = target.openConnection()
                conn.setRequestProperty("Referer", "https://gemini.google.com/")
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                conn.connect()
                val input = conn.getInputStream()
                val file = File(imageDir, "outfit_${System.currentTimeMillis()}.png")
                // The response bytes are copied unchanged, whereas onImageCaptured re-encodes a
                // decoded bitmap as PNG.
                input.use { file.outputStream().use { out -> input.copyTo(out) } }
                // Cleanup older images
                imageDir.listFiles()?.forEach { if (it.lastModified() < file.lastModified()) it.delete() }
                main.post { onSaved(file.absolutePath) }
            } catch (_: Exception) {}
        }.start()
    }
}
