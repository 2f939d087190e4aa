/*
 * Runs the dashboard screen. It watches the stored profile, builds an outfit prompt from the
 * weather, wardrobe, agenda, recent feedback and session history, and sends that prompt to the
 * Gemini service. The result and many UI flags are exposed as read-only StateFlows. Generation
 * starts only through refresh, which needs a complete profile already collected by init. Once a
 * Success state exists, feedback, comments and the image flow use it: generateOutfitImage checks
 * the quota, onImageSelected builds a visual prompt and opens the WebView, and
 * onOutfitImageCaptured stores the result and counts it against the quota.
 */
package com.example.modena.ui.dashboard

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.modena.core.ai.GeminiService
import com.example.modena.core.ai.OutfitResult
import com.example.modena.core.ai.PromptBuilder
import com.example.modena.core.config.SettingsManager
import com.example.modena.core.subscription.SubscriptionInfo
import com.example.modena.core.subscription.SubscriptionManager
import com.example.modena.core.weather.WeatherService
import com.example.modena.data.db.ModenaDatabase
import com.example.modena.data.model.AgendaEvent
import com.example.modena.data.model.ClothingItem
import com.example.modena.data.model.OutfitFeedback
import com.example.modena.data.model.UserProfile
import com.example.modena.data.repository.AgendaRepository
import com.example.modena.data.repository.ClosetRepository
import com.example.modena.data.repository.ProfileRepository
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class DashboardViewModel(application: Application) : AndroidViewModel(application) {

    private val profileRepo   = ProfileRepository(application)
    private val closetRepo    = ClosetRepository(application)
    private val agendaRepo    = AgendaRepository(application)
    private val gemini        = GeminiService(application)
    private val weatherService = WeatherService()
    /**
     * Used directly, not through a repository, to read recent feedback for the prompt and to save
     * new feedback rows.
     */
    private val db            = ModenaDatabase.get(application)
    private val subManager    = SubscriptionManager(application)

    // ── State ─────────────────────────────────────────────────────────────────
    private val _state = MutableStateFlow<DashboardState>(DashboardState.Loading)
    /**
     * Starts as Loading. The profile collector in init replaces it with a placeholder Success or
     * with EmptyProfile, and each loadDashboard run moves it to Loading and then to Success or
     * Error.
     */
    val state: StateFlow<DashboardState> = _state.asStateFlow()

    private val _profile = MutableStateFlow<UserProfile?>(null)
    val profile: StateFlow<UserProfile?> = _profile.asStateFlow()

    private val _greeting = MutableStateFlow("")
    val greeting: StateFlow<String> = _greeting.asStateFlow()

    private val _outfitImagePath = MutableStateFlow<String?>(null)
    val outfitImagePath: StateFlow<String?> = _outfitImagePath.asStateFlow()

    private val _geminiStatus = MutableStateFlow("")
    val geminiStatus: StateFlow<String> = _geminiStatus.asStateFlow()

    private val _isGeneratingImage = MutableStateFlow(false)
    val isGeneratingImage: StateFlow<Boolean> = _isGeneratingImage.asStateFlow()

    private val _showImageSourceDialog = MutableStateFlow(false)
    val showImageSourceDialog: StateFlow<Boolean> = _showImageSourceDialog.asStateFlow()

    private val _showGeminiWebView = MutableStateFlow(false)
    val showGeminiWebView: StateFlow<Boolean> = _showGeminiWebView.asStateFlow()

    private val _geminiPrompt = MutableStateFlow("")
    val geminiPrompt: StateFlow<String> = _geminiPrompt.asStateFlow()

    private val _userNote = MutableStateFlow("")
    val userNote: StateFlow<String> = _userNote.asStateFlow()

    private val _selectedImageUri = MutableStateFlow<Uri?>(null)
    val selectedImageUri: StateFlow<Uri?> = _selectedImageUri.asStateFlow()

    private val _hasLastPhoto = MutableStateFlow(false)
    val hasLastPhoto: StateFlow<Boolean> = _hasLastPhoto.asStateFlow()

    // ── Subscription ──────────────────────────────────────────────────────────
    private val _subscriptionInfo = MutableStateFlow(subManager.getSubscriptionInfo())
    val subscriptionInfo: StateFlow<SubscriptionInfo> = _subscriptionInfo.asStateFlow()

    /**
     * Set to "LIMIT" only by generateOutfitImage when the subscription manager refuses another
     * image, and cleared only by dismissSubscriptionDialog.
     */
    private val _showSubscriptionRequired = MutableStateFlow<String?>(null) // "LIMIT" or null
    val showSubscriptionRequired: StateFlow<String?> = _showSubscriptionRequired.asStateFlow()

    /**
     * Seeded from the manager's stored count, then replaced with the value that watchAd returns.
     */
    private val _adsWatchedInSession = MutableStateFlow(subManager.getAdsWatchedCount())
    val adsWatchedInSession: StateFlow<Int> = _adsWatchedInSession.asStateFlow()

    // ── Notifications ─────────────────────────────────────────────────────────
    private val _pieceNotifications = MutableStateFlow<List<String>>(emptyList())
    val pieceNotifications: StateFlow<List<String>> = _pieceNotifications.asStateFlow()

    /**
     * Computed once at construction. After that it changes only through onApiKeyUpdated, or
     * becomes true when generation fails with the exact message API_KEY_MISSING.
     */
    private val _isApiKeyMissing = MutableStateFlow(
        SettingsManager.getApiKey(application).isBlank()
    )
    val isApiKeyMissing: StateFlow<Boolean> = _isApiKeyMissing.asStateFlow()

    // ── Session history — internal kombin geçmişi (3 kombin) ─────────────────
    // Kullanıcı görmüyor, sadece Gemini'ye bağlam olarak gönderiliyor
    private val previousOutfits = mutableListOf<String>()

    // ── Session history — son 10 önerilen parça (parça-yanlı 3x tekrar önleme) ──
    private val recentPieces = mutableListOf<List<String>>()

    // The occasion of the outfit on screen, for the visual prompt
    private var shownOccasion = ""

    /**
     * checkLastPhoto runs synchronously, so hasLastPhoto is correct before the first profile
     * emission arrives.
     */
    init {
        checkLastPhoto()
        viewModelScope.launch {
            // Follows the stored profile, so later profile edits update the greeting and state here.
            profileRepo.getProfile().collect { prof ->
                _profile.value = prof
                // A complete profile yields a Success holding an empty OutfitResult, blank weather
                // text and null weather data, so the success layout shows before any outfit
                // exists; real generation waits for refresh.
                if (prof != null && prof.isProfileComplete) {
                    // The greeting is recomputed only when the profile emits, so it keeps its
                    // time-of-day wording until the next emission.
                    _greeting.value = buildGreeting(prof.name)
                    _state.value = DashboardState.Success(
                        outfit = OutfitResult("", "", "", 0f, "", ""),
                        weatherText = "",
                        weatherData = null
                    )
                } else {
                    // Reached both for a null profile and for one that is not complete.
                    _state.value = DashboardState.EmptyProfile
                }
            }
        }
    }

    private fun buildGreeting(name: String): String {
        // HOUR_OF_DAY is 0–23 in the device's default time zone. For example, 11 gives the morning
        // greeting, 12 the second branch and 18 the evening one.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val timeGreeting = when {
            hour < 12 -> "Günaydın"
            hour < 18 -> "İyi günler"
            else      -> "İyi akşamlar"
        }
        // A blank name returns the time greeting alone, with no trailing comma.
        return if (name.isBlank()) timeGreeting else "$timeGreeting, $name"
    }

    // ── Ana yükleme ───────────────────────────────────────────────────────────
    private fun loadDashboard(prof: UserProfile) {
        // Read before launching, so edits to the note while this request runs do not change the
        // prompt being sent.
        val currentNote = _userNote.value
        viewModelScope.launch {
            _state.value = DashboardState.Loading
            // Cleared because any earlier image belongs to the previous outfit.
            _outfitImagePath.value = null

            // A weather failure does not abort generation: the text falls back to a fixed message
            // and weatherData stays null in the resulting Success.
            val weatherResult = weatherService.getWeather(prof.city)
            val weatherData   = weatherResult.getOrNull()
            val weatherText   = weatherData?.let { weatherService.toNaturalText(it) }
                ?: "Hava durumu alınamadı"

            // first() takes a single snapshot of each flow instead of following later changes.
            val items: List<ClothingItem> = closetRepo.getAll().first()
            val events: List<AgendaEvent> = agendaRepo.getAll().first()
            // Only the first event in the repository's list sets the occasion; no date filtering
            // happens here.
            val todayEvent = events.firstOrNull()

            val feedback = db.dao().getRecentFeedback().first()

            // Tekrar eden parçaları bul (son 10 kombinde 3+ kez geçenler)
            val pieceCount = mutableMapOf<String, Int>()
            // Counts every occurrence across the stored lists, using trimmed, lowercased keys.
            // Example: "Jeans" in three of the last ten outfits gives "jeans" → 3, which reaches
            // the threshold, so it is passed to the prompt as overused.
            recentPieces.takeLast(10).forEach { pieces ->
                pieces.forEach { piece ->
                    val key = piece.trim().lowercase()
                    if (key.isNotBlank()) pieceCount[key] = (pieceCount[key] ?: 0) + 1
                }
            }
            val overusedPieces = pieceCount.filter { it.value >= 3 }.keys.toList()

            // With an event the occasion reads like "label — title"; with no events it falls back
            // to the fixed daily value.
            val occasion = todayEvent?.let { "${it.eventType.label} — ${it.title}" } ?: "Günlük"
            val prompt = PromptBuilder.buildOutfitPrompt(
                profile        = prof,
                weatherText    = weatherText,
                occasion       = occasion,
                wardrobeItems  = items.map { "${it.label} (${it.category.label})" },
                styleDNA       = prof.styleDNA,
                recentFeedback = feedback,
                previousOutfits = previousOutfits.toList(),
                overusedPieces = overusedPieces
            )

            // Kullanıcı notunu prompt'un sonuna ekle (eğer varsa)
            val finalPrompt = if (currentNote.isNotBlank()) {
                "$prompt\n\nKULLANICI ÖZEL İSTEĞİ: $currentNote"
            } else prompt

            // The coroutine suspends here until the service returns a Result, which is folded
            // below.
            val outfitResult = gemini.generateOutfitFromPrompt(finalPrompt)

            // History changes only on success. Both lists act as FIFO windows: previousOutfits
            // keeps the last 3 outfits and recentPieces the last 10 piece lists. shownOccasion is
            // stored so that the later image prompt matches the outfit on screen.
            outfitResult.fold(
                onSuccess = { result ->
                    previousOutfits.add(result.outfit)
                    if (previousOutfits.size > 3) previousOutfits.removeAt(0)
                    recentPieces.add(result.pieces)
                    if (recentPieces.size > 10) recentPieces.removeAt(0)
                    shownOccasion = occasion
                    _state.value = DashboardState.Success(
                        outfit      = result,
                        weatherText = weatherText,
                        weatherData = weatherData
                    )
                    showOutfitNotification()
                },
                onFailure = { err ->
                    val errorMsg = err.message ?: "Bilinmeyen hata"
                    if (errorMsg == "API_KEY_MISSING") {
                        // Matched by exact message equality, not a substring.
                        _isApiKeyMissing.value = true
                        _state.value = DashboardState.Error("API Anahtarı bulunamadı. Lütfen ayarlar menüsünden API anahtarınızı girin.")
                    } else {
                        val friendlyError = when {
                            // Messages are checked by substring in order, so a message containing
                            // both "503" and MissingFieldException gets the first, busy-server
                            // text.
                            errorMsg.contains("503") || errorMsg.contains("high demand", ignoreCase = true) -> "Gemini şu an çok yoğun. Lütfen 30 saniye sonra tekrar dene."
                            errorMsg.contains("MissingFieldException") -> "Sunucu yanıtı işlenemedi (Yoğunluk kaynaklı). Lütfen tekrar dene."
                            else -> "Kombin oluşturulamadı: $errorMsg"
                        }
                        _state.value = DashboardState.Error(friendlyError)
                    }
                }
            )
        }
    }

    // ── Fotoğraf diskten ──────────────────────────────────────────────────────
    private fun checkLastPhoto() {
        // The same fixed file name is shared with useLastPhoto and onImageSelected; only whether
        // the file exists is checked here.
        val file = File(getApplication<Application>().filesDir, "last_user_photo.jpg")
        _hasLastPhoto.value = file.exists()
    }

    fun refresh() {
        // Does nothing when no profile has been collected yet or the profile is incomplete, so the
        // current state stays as it is.
        val prof = _profile.value ?: return
        if (prof.isProfileComplete) loadDashboard(prof)
    }

    fun submitFeedback(liked: Boolean, comment: String = "") {
        // Feedback needs a Success state, since the summary comes from its outfit text.
        val success = _state.value as? DashboardState.Success ?: return
        // Calendar.MONTH is zero-based, so 2..4 covers March to May. Example: December is 11,
        // which falls to the else branch.
        val month = Calendar.getInstance().get(Calendar.MONTH)
        val season = when (month) {
            in 2..4 -> "İlkbahar"; in 5..7 -> "Yaz"
            in 8..10 -> "Sonbahar"; else -> "Kış"
        }
        viewModelScope.launch {
            // Saved without waiting, and the outcome is not reported to the UI.
            db.dao().saveFeedback(OutfitFeedback(
                outfitSummary = success.outfit.outfit,
                liked      = liked,
                comment    = comment,
                season     = season
            ))
        }
    }

    /** Sadece yorum kaydet */
    fun submitComment(comment: String) {
        // Blank comments are ignored. Non-blank ones are trimmed and stored with liked = false.
        if (comment.isBlank()) return
        val success = _state.value as? DashboardState.Success ?: return
        val month = Calendar.getInstance().get(Calendar.MONTH)
        val season = when (month) {
            in 2..4 -> "İlkbahar"; in 5..7 -> "Yaz"
            in 8..10 -> "Sonbahar"; else -> "Kış"
        }
        viewModelScope.launch {
            db.dao().saveFeedback(OutfitFeedback(
                outfitSummary = success.outfit.outfit,
                liked       = false,
                comment     = comment.trim(),
                season      = season
            ))
        }
    }

    fun generateOutfitImage() {
        // The quota is checked before the source dialog opens, so a refused request never reaches
        // image selection.
        if (!subManager.canGenerateImage()) {
            _showSubscriptionRequired.value = "LIMIT"
        } else {
            _showImageSourceDialog.value = true
        }
    }

    fun onOutfitImageCaptured(path: String) {
        _outfitImagePath.value = path
        _showGeminiWebView.value = false
        // Usage is counted only when an image is captured, so closing the dialog or the WebView
        // consumes nothing.
        subManager.incrementImageCount()
        _subscriptionInfo.value = subManager.getSubscriptionInfo()
    }

    fun watchAd() {
        // The subscription info is reread after every call that affects the quota, so the exposed
        // flow matches the manager.
        val newCount = subManager.watchAd()
        _adsWatchedInSession.value = newCount
        _subscriptionInfo.value = subManager.getSubscriptionInfo()
    }

    fun dismissSubscriptionDialog() {
        _showSubscriptionRequired.value = null
    }

    fun activatePremium(code: String) {
        viewModelScope.launch {
            // The result of activateCode is not inspected; the info is reread either way.
            subManager.activateCode(code)
            _subscriptionInfo.value = subManager.getSubscriptionInfo()
        }
    }

    private fun showOutfitNotification() {
        viewModelScope.launch {
            val notification = "Kombinin tüm parçaları için satın alabileceğin tavsiyelerimi aşağıda bulabilirsin ✦"
            _pieceNotifications.value = listOf(notification)
            // The banner stays for six seconds and is then cleared to an empty list.
            delay(6000)
            _pieceNotifications.value = emptyList()
        }
    }

    fun onApiKeyUpdated() {
        // Rereads the stored key, so the flag can turn false again after the user saves one in
        // settings.
        _isApiKeyMissing.value = SettingsManager.getApiKey(getApplication()).isBlank()
    }

    fun closeGeminiWebView() { _showGeminiWebView.value = false }
    fun dismissImageSourceDialog() { _showImageSourceDialog.value = false }
    
    fun useLastPhoto() {
        val file = File(getApplication<Application>().filesDir, "last_user_photo.jpg")
        // When the file is missing nothing happens, and the dialog stays open.
        if (file.exists()) {
            val uri = Uri.fromFile(file)
            onImageSelected(uri)
        }
    }

    fun updateUserNote(note: String) {
        _userNote.value = note
    }

    fun onImageSelected(uri: Uri?) {
        // The dialog closes even for a null uri. The code below still builds the prompt and opens
        // the WebView, with selectedImageUri set to null.
        _showImageSourceDialog.value = false
        if (uri != null) {
            // Fotoğrafı "Son Kullanılan" olarak diske kaydet
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    val context = getApplication<Application>()
                    val fileName = "last_user_photo.jpg"
                    val file = File(context.filesDir, fileName)
                
                    // Eğer zaten dosya ise tekrar kopyalamaya gerek yok (useLastPhoto'dan geliyorsa)
                    if (uri.scheme != "file" || uri.path != file.absolutePath) {
                        // The copy runs on Dispatchers.IO; its errors are printed and swallowed. The
                        // prompt and WebView open below without waiting for it.
                        context.contentResolver.openInputStream(uri)?.use { inputStream ->
                            FileOutputStream(file).use { outputStream ->
                                inputStream.copyTo(outputStream)
                            }
                        }
                    }
                
                    // Set after a copy, or when the uri already points at the stored file, as
                    // happens when it comes from useLastPhoto.
                    _hasLastPhoto.value = true
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // Prompt oluştur ve WebView'ı aç
        val success = _state.value as? DashboardState.Success ?: return
        // Without a Success state and a profile, no prompt is built and the WebView stays closed.
        val prof = _profile.value ?: return
        
        // Uses the occasion saved at the last successful generation and the note as it is right
        // now.
        val visualPrompt = PromptBuilder.buildVisualPrompt(
            profile = prof,
            outfitDescription = success.outfit.outfit,
            weatherText = success.weatherText,
            occasion = shownOccasion,
            userNote = _userNote.value
        )
        
        _geminiPrompt.value = visualPrompt
        _selectedImageUri.value = uri
        _showGeminiWebView.value = true
        // Clearing the note here also keeps it out of the next loadDashboard prompt, which reads
        // the same flow.
        _userNote.value = "" // Gönderildikten sonra sıfırla
    }

    /**
     * Copies the given uri into the same fixed file that onImageSelected writes, replacing its
     * contents.
     */
    private fun saveAsLastPhoto(uri: Uri) {
        // This runs on Dispatchers.IO, like the copy inside onImageSelected.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val context = getApplication<Application>()
                val inputStream = context.contentResolver.openInputStream(uri)
                val file = File(context.filesDir, "last_user_photo.jpg")
                val outputStream = FileOutputStream(file)
                inputStream?.copyTo(outputStream)
                inputStream?.close()
                outputStream.close()
                _hasLastPhoto.value = true
            } catch(e: Exception) { e.printStackTrace() }
        }
    }
}
