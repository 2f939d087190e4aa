/*
 * Draws the dashboard by collecting several StateFlows from DashboardViewModel and switching on
 * DashboardState: a spinner, a profile prompt, an error with retry, or the outfit card. User
 * actions such as refresh, feedback, comments, image generation and saving the API key all go back
 * to the view model. The view model's flags decide when the image-source dialog, the subscription
 * dialog and the full-screen Gemini web panel appear. The panel passes its result to
 * onOutfitImageCaptured, and OutfitContent shows whatever file outfitImagePath holds. Sharing
 * writes that image as a PNG into the cache, wraps it in a FileProvider URI and sends it through a
 * chooser.
 */
package com.example.modena.ui.dashboard

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.modena.core.ai.GeminiImageService
import com.example.modena.core.ai.OutfitResult
import com.example.modena.core.config.SettingsManager
import com.example.modena.ui.components.ModenaLogo
import com.example.modena.ui.theme.CardSurface
import com.example.modena.ui.theme.DeepNavy
import com.example.modena.ui.theme.GoldAccent
import com.example.modena.ui.theme.MintGreen
import kotlinx.coroutines.launch
import java.io.File

/**
 * These colours are private to this file. Purple fills every PrimaryButton, while Lilac tints the
 * icons, text buttons and the spinner.
 */
private val Lilac = Color(0xFFE1BEE7)
private val Purple = Color(0xFF534AB7)

/**
 * The first screen: the day's outfit from Gemini, feedback on it, and its image.
 */
@Composable
fun DashboardScreen(
    onProfileClick: () -> Unit,
    viewModel: DashboardViewModel = viewModel()
) {
    val context = LocalContext.current
    val state by viewModel.state.collectAsState()
    val isApiKeyMissing by viewModel.isApiKeyMissing.collectAsState()
    val showGeminiWebView by viewModel.showGeminiWebView.collectAsState()
    // This flag is held with remember, not in the view model, so the key dialog does not survive
    // the screen being recreated.
    var showSettings by remember { mutableStateOf(false) }

    // The Box stacks its children, so the Gemini panel added after the Column draws over the
    // scrolling content.
    Box(modifier = Modifier.fillMaxSize().background(DeepNavy)) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ModenaLogo()
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onProfileClick) { Icon(Icons.Default.AccountCircle, "Profilim", tint = Lilac) }
                IconButton(onClick = { showSettings = true }) { Icon(Icons.Default.Settings, "Ayarlar", tint = Lilac) }
            }
            // Tapping the banner opens the same key dialog as the gear icon.
            if (isApiKeyMissing) {
                Text(
                    "Gemini API anahtarı eksik. Girmek için dokun.",
                    color = GoldAccent,
                    fontSize = 13.sp,
                    modifier = Modifier.clickable { showSettings = true }
                )
            }
            // Binding the state to s lets the branches smart-cast it, so Error can read message
            // and Success can hand the typed state to OutfitContent.
            when (val s = state) {
                DashboardState.Loading -> CircularProgressIndicator(color = Lilac)
                DashboardState.EmptyProfile -> {
                    Text("Sana özel kombinler için önce profilini tamamla.", color = Color.White)
                    PrimaryButton("Profilini Oluştur", onProfileClick)
                }
                is DashboardState.Error -> {
                    Text(s.message, color = Color(0xFFFF8A80))
                    // Retry calls the same refresh as the "Kombin Öner" button.
                    PrimaryButton("Tekrar Dene", viewModel::refresh)
                }
                is DashboardState.Success -> OutfitContent(s, viewModel)
            }
        }
        if (showGeminiWebView) GeminiImagePanel(viewModel)
    }

    if (showSettings) {
        // This remember sits inside the if, so each time the dialog opens the key is reloaded from
        // SettingsManager and unsaved edits are dropped.
        var key by remember { mutableStateOf(SettingsManager.getApiKey(context)) }
        // On save, the key is stored before onApiKeyUpdated is called, so the view model is told
        // only after storage holds the new value.
        AlertDialog(
            onDismissRequest = { showSettings = false },
            title = { Text("Gemini API Anahtarı", color = Color.White) },
            text = { OutlinedTextField(value = key, onValueChange = { key = it }, label = { Text("API anahtarı") }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    SettingsManager.setApiKey(context, key)
                    viewModel.onApiKeyUpdated()
                    showSettings = false
                }) { Text("Kaydet", color = Lilac) }
            },
            dismissButton = { TextButton(onClick = { showSettings = false }) { Text("Vazgeç", color = Lilac) } },
            containerColor = CardSurface
        )
    }
    // Both dialogs are composed every time and return early unless their view-model flag asks for
    // them.
    ImageSourceDialog(viewModel)
    SubscriptionDialog(viewModel)
}

@Composable
private fun PrimaryButton(text: String, onClick: () -> Unit) {
    Button(onClick = onClick, colors = ButtonDefaults.buttonColors(containerColor = Purple)) { Text(text, color = Color.White) }
}

/**
 * The content has no container of its own at the top, so its first items take the 12dp spacing of
 * the caller's Column.
 */
@Composable
private fun OutfitContent(state: DashboardState.Success, viewModel: DashboardViewModel) {
    val greeting by viewModel.greeting.collectAsState()
    val userNote by viewModel.userNote.collectAsState()
    val pieceNotifications by viewModel.pieceNotifications.collectAsState()
    val outfitImagePath by viewModel.outfitImagePath.collectAsState()
    // The comment draft stays local and is cleared once it has been handed to submitComment.
    var comment by remember { mutableStateOf("") }
    var showShare by remember { mutableStateOf(false) }
    val outfit = state.outfit

    Text(greeting, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    if (state.weatherText.isNotBlank()) Text(state.weatherText, color = Lilac)
    OutlinedTextField(
        value = userNote,
        onValueChange = viewModel::updateUserNote,
        label = { Text("Bugün için notun") },
        modifier = Modifier.fillMaxWidth()
    )
    PrimaryButton("Kombin Öner", viewModel::refresh)
    // When the outfit text is blank, only the greeting, weather, note field and suggest button
    // show. The card, feedback and image controls are skipped.
    if (outfit.outfit.isBlank()) return

    Column(
        modifier = Modifier.fillMaxWidth().background(CardSurface, RoundedCornerShape(16.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(outfit.comment, color = Color.White, fontWeight = FontWeight.SemiBold)
        Text("Puan: ${outfit.score}/10", color = GoldAccent)
        Text(outfit.outfit, color = Color.White)
        if (outfit.tip.isNotBlank()) Text(outfit.tip, color = Lilac)
        if (outfit.pieces.isNotEmpty()) Text("Parçalar: ${outfit.pieces.joinToString(", ")}", color = Color.White)
        if (outfit.ecommerceQuery.isNotBlank()) Text("Alışveriş önerisi: ${outfit.ecommerceQuery}", color = Lilac)
        // Each piece notification gets its own small mint line inside the card.
        pieceNotifications.forEach { Text(it, color = MintGreen, fontSize = 12.sp) }
        Row {
            IconButton(onClick = { viewModel.submitFeedback(true) }) { Icon(Icons.Default.ThumbUp, "Beğendim", tint = Lilac) }
            IconButton(onClick = { viewModel.submitFeedback(false) }) { Icon(Icons.Default.ThumbDown, "Beğenmedim", tint = Lilac) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(value = comment, onValueChange = { comment = it }, label = { Text("Yorumun") }, modifier = Modifier.weight(1f))
            TextButton(onClick = { viewModel.submitComment(comment); comment = "" }) { Text("Gönder", color = Lilac) }
        }
    }
    PrimaryButton("Görselini Oluştur", viewModel::generateOutfitImage)
    // The image section appears only once a path exists.
    outfitImagePath?.let { path ->
        remember(path) { BitmapFactory.decodeFile(path) }?.let {
            Image(it.asImageBitmap(), "Kombin görseli", modifier = Modifier.fillMaxWidth())
        }
        PrimaryButton("Paylaş") { showShare = true }
        // ShareDialog receives the path, not the decoded bitmap, and reads the file again itself.
        if (showShare) ShareDialog(imagePath = path, outfit = outfit, onDismiss = { showShare = false })
    }
}

@Composable
private fun ImageSourceDialog(viewModel: DashboardViewModel) {
    val show by viewModel.showImageSourceDialog.collectAsState()
    val hasLastPhoto by viewModel.hasLastPhoto.collectAsState()
    // The launcher is registered before the early return, so it stays the same whether or not the
    // dialog shows. GetContent delivers null when the user cancels, and that value still reaches
    // onImageSelected.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { viewModel.onImageSelected(it) }
    if (!show) return
    AlertDialog(
        onDismissRequest = viewModel::dismissImageSourceDialog,
        title = { Text("Hangi fotoğrafın?", color = Color.White) },
        text = {
            Column {
                // The "last photo" choice is offered only when hasLastPhoto is true.
                if (hasLastPhoto) TextButton(onClick = viewModel::useLastPhoto) { Text("Son fotoğrafı kullan", color = Lilac) }
                TextButton(onClick = { picker.launch("image/*") }) { Text("Yeni fotoğraf seç", color = Lilac) }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = viewModel::dismissImageSourceDialog) { Text("Vazgeç", color = Lilac) } },
        containerColor = CardSurface
    )
}

@Composable
private fun SubscriptionDialog(viewModel: DashboardViewModel) {
    // Only the exact value "LIMIT" opens this dialog; any other reason, including null, keeps it
    // hidden.
    val reason by viewModel.showSubscriptionRequired.collectAsState()
    val info by viewModel.subscriptionInfo.collectAsState()
    val adsWatched by viewModel.adsWatchedInSession.collectAsState()
    // The code field is remembered above the early return, so a typed code persists while
    // SubscriptionDialog stays composed.
    var code by remember { mutableStateOf("") }
    if (reason != "LIMIT") return
    AlertDialog(
        onDismissRequest = viewModel::dismissSubscriptionDialog,
        title = { Text("Günlük görsel hakkın doldu", color = Color.White) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${info.tier.label} paketinde günde ${info.tier.dailyLimit} görsel oluşturabilirsin.", color = Color.White)
                // The ad button appears only for tiers that require ads. Its label shows this
                // session's count against 3, for example "Reklam İzle (1/3)".
                if (info.tier.requiresAds) PrimaryButton("Reklam İzle ($adsWatched/3)", viewModel::watchAd)
                OutlinedTextField(value = code, onValueChange = { code = it }, label = { Text("Aktivasyon kodu") }, singleLine = true)
                PrimaryButton("Kodu Etkinleştir") { viewModel.activatePremium(code) }
            }
        },
        confirmButton = { TextButton(onClick = viewModel::dismissSubscriptionDialog) { Text("Kapat", color = Lilac) } },
        containerColor = CardSurface
    )
}

/** The Gemini page that draws the outfit image; it closes itself once the image is saved. */
@Composable
private fun GeminiImagePanel(viewModel: DashboardViewModel) {
    val context = LocalContext.current
    val prompt by viewModel.geminiPrompt.collectAsState()
    val imageUri by viewModel.selectedImageUri.collectAsState()
    // The service is created and initialised once per panel composition. The same instance keys
    // both effects, so generation starts once and destroy runs when the panel leaves composition.
    val service = remember { GeminiImageService(context).apply { initialize() } }
    var error by remember { mutableStateOf<String?>(null) }
    // The effect is keyed only on service, so it reads prompt and imageUri once at launch; later
    // changes to them do not restart generation.
    LaunchedEffect(service) {
        service.generateOutfitImage(prompt, imageUri)
            .onSuccess(viewModel::onOutfitImageCaptured)
            .onFailure { error = it.message }
    }
    DisposableEffect(service) { onDispose { service.destroy() } }

    Column(modifier = Modifier.fillMaxSize().background(DeepNavy)) {
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Gemini görselini hazırlıyor…", color = Color.White, modifier = Modifier.weight(1f))
            TextButton(onClick = viewModel::closeGeminiWebView) { Text("Kapat", color = Lilac) }
        }
        error?.let { Text(it, color = Color(0xFFFF8A80), modifier = Modifier.padding(8.dp)) }
        // The factory runs once and embeds the service's own WebView, so the user watches the page
        // that the service drives.
        AndroidView(factory = { service.getWebView()!! }, modifier = Modifier.fillMaxSize())
    }
}

@Composable
fun ShareDialog(
    imagePath: String,
    outfit: OutfitResult,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // This scope belongs to the dialog's composition, so a share still running is cancelled if the
    // dialog leaves composition.
    val scope = rememberCoroutineScope()

    Dialog(onDismissRequest = onDismiss) {
        Surface {
            Column(modifier = Modifier.padding(24.dp)) {
                Text("Outfiti Paylaş")
                Button(onClick = {
                    scope.launch {
                        // The steps run in order: decode the image, save it as a PNG, start the
                        // chooser, then dismiss.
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
 * Every share overwrites the same file, so the cache holds at most one card. getUriForFile needs a
 * FileProvider declared under the authority packageName + ".fileprovider" whose paths cover
 * cacheDir/share_cards, and it throws IllegalArgumentException otherwise.
 */
private fun saveBitmapAndGetUri(context: Context, bitmap: Bitmap): Uri? {
    val shareDir = File(context.cacheDir, "share_cards")
    // mkdirs returns false when the folder already exists; that result is ignored because only the
    // folder's presence matters.
    shareDir.mkdirs()
    val file = File(shareDir, "modena-outfit.png")
    // The use block closes the stream even if compress throws. PNG is lossless, so the quality
    // value of 100 is ignored.
    file.outputStream().use { stream ->
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
    }
    return FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        file
    )
}

private fun shareOutfitCard(context: Context, outfit: OutfitResult, uri: Uri?) {
    // The score is out of 10; a blank tip adds no paragraph.
    val text = buildString {
        // For a score of 8 with a blank tip, the text is "Memento Spark 8/10 ✨", then the comment,
        // a blank line and the signature.
        appendLine("Memento Spark ${outfit.score}/10 ✨")
        appendLine(outfit.comment)
        if (outfit.tip.isNotBlank()) {
            appendLine()
            appendLine(outfit.tip)
        }
        appendLine()
        append("— Modena ile oluşturuldu")
    }

    // The intent always sends ACTION_SEND with type image/png. The stream and read grant are
    // attached only when a URI exists.
    val intent = Intent().apply {
        action = Intent.ACTION_SEND
        type = "image/png"
        putExtra(Intent.EXTRA_TEXT, text)
        if (uri != null) {
            putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant lets the app the user picks open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
    // The chooser makes the user pick a target app each time, and uses the same title as the
    // dialog.
    context.startActivity(Intent.createChooser(intent, "Outfiti Paylaş"))
}
