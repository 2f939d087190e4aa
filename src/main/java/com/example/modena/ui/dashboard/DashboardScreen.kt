package com.example.modena.ui.dashboard

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.FileProvider
import com.example.modena.core.ai.OutfitResult
import kotlinx.coroutines.launch
import java.io.File

/**
 * Shares the outfit card in one tap; the dialog closes whether sharing succeeds or fails.
 */
@Composable
fun ShareDialog(
    imagePath: String,
    outfit: OutfitResult,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    Dialog(onDismissRequest = onDismiss) {
        Surface {
            Column(modifier = Modifier.padding(24.dp)) {
                Text("Outfiti Paylaş")
                Button(onClick = {
                    scope.launch {
                        // Decoding, writing the file, building the URI and starting the chooser
                        // can each throw, and all of them end in the catch below.
                        try {
                            val bitmap = buildShareCardBitmap(imagePath, outfit)
                            val uri = saveBitmapAndGetUri(context, bitmap)
                            shareOutfitCard(context, outfit, uri)
                            onDismiss()
                        } catch (e: Exception) {
                            // The dialog closes even when the card can't be built or shared
                            onDismiss()
                        }
                    }
                }) {
                    Text("Paylaş")
                }
                TextButton(onClick = onDismiss) {
                    Text("Vazgeç")
                }
            }
        }
    }
}

// ── Share card bitmap ──────────────────────────────────────────────────────

private fun buildShareCardBitmap(
    imagePath: String,
    outfit: OutfitResult
): Bitmap = BitmapFactory.decodeFile(imagePath)

/**
 * Each share uses the same file name, so it overwrites the previous card instead of filling the
 * cache.
 */
private fun saveBitmapAndGetUri(context: Context, bitmap: Bitmap): Uri? {
    val shareDir = File(context.cacheDir, "share_cards")
    // mkdirs returns false when the folder already exists; that result is ignored on purpose.
    shareDir.mkdirs()
    val file = File(shareDir, "modena-outfit.png")
    // PNG is lossless, so the quality value 100 has no effect; use closes the stream even if
    // compress throws.
    file.outputStream().use { stream ->
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
    }
    // The authority must match the FileProvider declared for this package, and share_cards must be
    // in its configured paths, or this throws.
    return FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        file
    )
}

private fun shareOutfitCard(context: Context, outfit: OutfitResult, uri: Uri?) {
    // With a blank weather line and no outfits, the text is only a blank line and the footer.
    val text = buildString {
        val weatherPart = outfit.greetings.weatherLine
        if (weatherPart.isNotBlank()) {
            appendLine(weatherPart)
            appendLine()
        }
        val mainOutfit = outfit.outfits.firstOrNull()
        if (mainOutfit != null) {
            appendLine("Memento Spark ${mainOutfit.totalScore}/100 ✨")
            appendLine(mainOutfit.emotionalFeedback)
            if (mainOutfit.stylistAdvice.isNotBlank()) {
                appendLine()
                appendLine(mainOutfit.stylistAdvice)
            }
        }
        appendLine()
        append("— Modena ile oluşturuldu")
    }

    val intent = Intent().apply {
        action = Intent.ACTION_SEND
        type = "image/png"
        putExtra(Intent.EXTRA_TEXT, text)
        // The read grant lets the receiving app open the content URI; without a URI only the text
        // is sent.
        if (uri != null) {
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
    context.startActivity(Intent.createChooser(intent, "Outfiti Paylaş"))
}
