/*
 * Drives the Gemini web app inside an off-screen WebView so that a text prompt and an optional
 * photo become a saved image file. generateOutfitImage creates the WebView if needed and loads the
 * page. It then waits until checkLoginStatus, started from onPageFinished and repeated every 3 s,
 * finds a chat input and sets isLoggedIn. After that it clicks upload (the page's file chooser is
 * answered from pendingImageUri), writes the prompt, presses send and starts polling. Polling
 * JavaScript finds an image in the last model response and hands it to ImageBridge as a data URL
 * or a plain URL; the bridge writes a file under filesDir/outfit_images. The three callback fields
 * are shared by every step, and each generateOutfitImage call reassigns them to complete one
 * CompletableDeferred from whichever of onImageReady or onError fires first.
 */
package com.example.modena.core.ai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File
import java.nio.charset.Charset
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * All page work goes through evaluateJavascript on one WebView, with coroutines on the main
 * thread, so initialize (or generateOutfitImage) must run before the public methods do anything.
 */
class GeminiImageService(private val context: Context) {

    /**
     * Every use goes through a safe call, so while this is null the scripts do not run and their
     * result callbacks never fire.
     */
    private var webView: WebView? = null
    /**
     * A var because destroy cancels it and initialize swaps in a fresh one; SupervisorJob keeps
     * one failed child from cancelling its siblings.
     */
    private var scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Only checkLoginStatus sets this to true, once an editable chat input exists, and loadGemini
     * resets it to false; generateOutfitImage and sendPrompt both gate on it.
     */
    private var isLoggedIn = false
    /**
     * Holds the single capture loop, so starting a new one cancels the old one first.
     */
    private var pollingJob: Job? = null
    private var pendingImageUri: Uri? = null

    /** Bekleyen dosyayı ayarlar; WebView callback tarafından tüketilir. */
    fun setPendingImage(uri: Uri?) {
        pendingImageUri = uri
    }

    /**
     * Lazy, so mkdirs runs once, at the first save in ImageBridge; it is a no-op when the folder
     * already exists.
     */
    private val imageDir: File by lazy {
        File(context.filesDir, "outfit_images").apply { mkdirs() }
    }

    // ── Initialize ───────────────────────────────────────────────────────────

    fun initialize() {
        // destroy() cancels the scope, so a service initialized again needs a new one.
        if (!scope.isActive) scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        // MATCH_PARENT params let the view fill whatever layout getWebView's caller attaches it
        // to.
        webView = WebView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // JavaScript must be enabled for evaluateJavascript and the bridge to work at all.
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = true
                loadWithOverviewMode = true
                useWideViewPort = true
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                // Strips the substring "wv" from the default user agent, so the page receives the
                // agent string without that token.
                userAgentString = userAgentString.replace("wv", "")
                cacheMode = WebSettings.LOAD_DEFAULT
            }
            // Accepts first- and third-party cookies for this view so that a signed-in session
            // kept in cookies can carry across loads; flush writes the cookie store out now.
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            cookieManager.setAcceptThirdPartyCookies(this, true)
            cookieManager.flush()

            webChromeClient = object : WebChromeClient() {
                // Answers the page's file picker with no UI. With a pending Uri it becomes the
                // only selection, and true tells WebView the request is handled. Returning false
                // leaves the request unhandled, which WebView treats as cancelled.
                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    val uri = pendingImageUri
                    return if (uri != null) {
                        filePathCallback?.onReceiveValue(arrayOf(uri))
                        // Cleared after delivery so a later chooser cannot attach the same photo
                        // again.
                        pendingImageUri = null
                        onStatusUpdate?.invoke("Fotoğraf Gemini'a eklendi!")
                        true
                    } else {
                        false
                    }
                }
            }

            // JavaScript bridge — görseli base64 ya da URL olarak alır
            addJavascriptInterface(ImageBridge(), "ModenaBridge")

            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Only finished loads on the Gemini host schedule a check, delayed 2 s so the
                    // page can render its input first.
                    if (url?.contains("gemini.google.com") == true) {
                        scope.launch {
                            delay(2000)
                            checkLoginStatus()
                        }
                    }
                }
            }
        }
    }

    // ── Yükleme & kontrol ────────────────────────────────────────────────────

    fun needsLogin() = !isLoggedIn

    // ── Ana metod: Görsel üret (Suspend fonksiyonu) ─────────────────────────

    suspend fun generateOutfitImage(prompt: String, uri: Uri?): Result<String> = withContext(Dispatchers.Main) {
        // Turns the callback flow into one result: the first complete call wins, and later ones
        // return false and are ignored.
        val deferred = CompletableDeferred<Result<String>>()
        
        // Sonuç dinleyicilerini ayarla
        onImageReady = { path -> deferred.complete(Result.success(path)) }
        onError = { msg -> deferred.complete(Result.failure(Exception(msg))) }
        // Status messages are discarded while a generation runs, including the file-chooser one.
        onStatusUpdate = { }

        // Servisi başlat
        if (webView == null) initialize()
        
        // Görseli parametreden al ve servise tanıt
        setPendingImage(uri)
        // loadGemini resets isLoggedIn, so the loop below waits for the reloaded page's own check
        // instead of a stale true.
        loadGemini()

        // Login bekleme döngüsü
        scope.launch {
            var isReady = false
            var retryCount = 0
            val maxRetries = 30 // 60 saniye aktif deneme (2sn aralıklarla)

            // Once isLoggedIn turns true, the whole send sequence runs within that same iteration,
            // and isReady ends the loop. For example, with a photo and login seen at the 4 s
            // check, upload happens at 4 s, the prompt at 6 s, send at 7 s, and the first image
            // check at 10 s.
            while (!isReady && retryCount < maxRetries) {
                delay(2000)
                retryCount++
                
                if (isLoggedIn) {
                    isReady = true
                    
                    // 1. Adım: Eğer fotoğraf varsa önce yükle
                    if (uri != null) {
                        triggerUpload()
                        delay(2000) // Yükleme sonrası dosyanın input'a yerleşmesini bekle
                    }

                    // 2. Adım: Promptu dök
                    sendPrompt(prompt)
                    
                    // 3. Adım: Gönder tetikleme
                    delay(1000)
                    // The send script's result is not read, so a missed send button only shows up
                    // when polling times out.
                    triggerSend() 

                    // 4. Adım: Sonucu beklemeye başla
                    startImagePolling()
                }
            }

            // Reached only after all 30 checks, from 2 s to 60 s, found isLoggedIn false.
            if (!isReady) {
                deferred.complete(Result.failure(Exception("Gemini hazır hale gelemedi (Giriş yapmamış olabilirsiniz)")))
            }
        }

        // No timeout wraps this: the call can take up to about 60 s of login waiting plus 120 s of
        // polling.
        deferred.await()
    }

    // ── Gemini URL'ye git ────────────────────────────────────────────────────

    fun loadGemini() {
        // The reloaded page has to show its input again before a prompt goes in.
        isLoggedIn = false
        onStatusUpdate?.invoke("Gemini'a bağlanılıyor...")
        // The load ends in onPageFinished, which schedules the first checkLoginStatus.
        webView?.loadUrl("https://gemini.google.com/app")
    }

    // ── Login kontrolü ──────────────────────────────────────────────────────

    private fun checkLoginStatus() {
        // Any element matching the selector chain, most specific first, counts as ready.
        // evaluateJavascript returns the script's string JSON-encoded, which is why the quotes are
        // stripped before comparing.
        webView?.evaluateJavascript("""
            (function() {
                var chatInput = document.querySelector('rich-textarea div[contenteditable="true"]') ||
                    document.querySelector('[contenteditable="true"]') ||
                    document.querySelector('textarea') ||
                    document.querySelector('.ql-editor') ||
                    document.querySelector('[role="textbox"]') ||
                    document.querySelector('rich-textarea');
                return chatInput ? 'LOGGED_IN' : 'NOT_READY';
            })()
        """.trimIndent()) { result ->
            val status = result.replace("\"", "")
            // The result is compared after removing the JSON quotes, e.g. "\"LOGGED_IN\"" becomes
            // LOGGED_IN.
            if (status == "LOGGED_IN") {
                isLoggedIn = true
                onStatusUpdate?.invoke("Gemini hazır")
            } else {
                // Sayfa hazır değil, biraz bekle ve tekrar dene
                scope.launch {
                    // Retries every 3 s with no limit until an input appears; each Gemini page
                    // load starts another such chain, so several can run at once.
                    delay(3000)
                    checkLoginStatus()
                }
            }
        }
    }

    // ── JS ile prompt gönder ─────────────────────────────────────────────────

    fun sendPrompt(prompt: String) {
        if (!isLoggedIn) {
            // During generateOutfitImage this completes the result as a failure.
            onError?.invoke("Önce Google hesabıyla giriş yap")
            return
        }

        onStatusUpdate?.invoke("Prompt gönderiliyor...")

        // Prompt'u base64 yap, newline ve özel karakter sorunlarını önler
        val promptBase64 = Base64.encodeToString(prompt.toByteArray(Charset.forName("UTF-8")), Base64.NO_WRAP)

        // Prompt'u base64 olarak gönder, JS tarafında decode et
        // Bu newline ve özel karakter sorunlarını önler
        val js = """
            (function() {
                var selectors = [
                    'rich-textarea div[contenteditable="true"]',
                    '[contenteditable="true"]',
                    '.ql-editor',
                    'textarea',
                    '[role="textbox"]'
                ];
                
                var input = null;
                for (var s = 0; s < selectors.length; s++) {
                    input = document.querySelector(selectors[s]);
                    if (input) break;
                }
                
                if (!input) return 'NO_INPUT';
                
                input.focus();
                var fullPrompt = decodeURIComponent(escape(atob('$promptBase64')));
                
                try {
                    input.innerText = fullPrompt;
                } catch(e) {
                    input.textContent = fullPrompt;
                }
                
                var eventOptions = {bubbles: true, cancelable: true, composed: true};
                input.dispatchEvent(new InputEvent('input', eventOptions));
                input.dispatchEvent(new Event('change', eventOptions));
                
                return 'SENT';
            })()
        """.trimIndent()

        // NO_INPUT completes a running generation as a failure; polling still starts afterwards,
        // but its later callbacks meet an already completed deferred.
        webView?.evaluateJavascript(js) { result ->
            if (result.replace("\"", "") == "NO_INPUT") {
                onError?.invoke("Gemini input alanı bulunamadı — tekrar dene")
            } else {
                onStatusUpdate?.invoke("İşlem hazır")
            }
        }
    }

    /**
     * "Ekle" butonuna tıklar (JS üzerinden)
     */
    fun triggerUpload() {
        // Tries labelled upload buttons first and falls back to the file input itself. The click
        // makes the page open a chooser, which onShowFileChooser answers.
        val js = """
        (function() {
            var uploadBtn = document.querySelector('button[aria-label*="Upload"]') || 
                           document.querySelector('button[aria-label*="Yükle"]') ||
                           document.querySelector('button[aria-label*="add"]') ||
                           document.querySelector('mat-icon[data-mat-icon-name="add"]')?.parentElement ||
                           document.querySelector('.app-input-attachment-button') ||
                           document.querySelector('input[type="file"]');
            if (uploadBtn) {
                uploadBtn.click();
                return 'CLICKED';
            }
            return 'NOT_FOUND';
        })()
    """.trimIndent()

        webView?.evaluateJavascript(js) { result ->
            if (result.replace("\"", "") == "NOT_FOUND") {
                // Inside generateOutfitImage this fails the result before the prompt is even
                // written.
                onError?.invoke("Ekle (+) butonu bulunamadı")
            }
        }
    }

    /**
     * Dosyanın input'a eklenip eklenmediğini kontrol eder
     */
    fun isReadyToSend(callback: (Boolean) -> Unit) {
        // Looks for thumbnail or remove-button markers that show a file is attached. The callback
        // gets true only for READY and never runs while webView is null.
        val js = """
        (function() {
            var isAttached = document.querySelector('image-thumbnail') || 
                            document.querySelector('.attachment-container') ||
                            document.querySelector('.thumbnail-wrapper') ||
                            document.querySelector('button[aria-label*="Remove"]') ||
                            document.querySelector('button[aria-label*="Kaldır"]');
            return isAttached ? 'READY' : 'NOT_READY';
        })()
    """.trimIndent()

        webView?.evaluateJavascript(js) { result ->
            callback(result.replace("\"", "") == "READY")
        }
    }

    /**
     * Gemini'ın "Gönder" butonuna (veya Enter tuşuna) basar
     */
    fun triggerSend() {
        // Uses an enabled send button if one exists. Otherwise it dispatches an Enter keydown to
        // the rich-textarea input, returning ENTER_SENT, or FAILED if neither exists.
        val js = """
        (function() {
            var sendBtn = document.querySelector('button[aria-label*="Send"]') ||
                         document.querySelector('button[aria-label*="Gönder"]') ||
                         document.querySelector('button[aria-label*="Mesaj"]') ||
                         document.querySelector('.send-button') ||
                         document.querySelector('button:has(mat-icon[data-mat-icon-name="send"])');
            
            if (sendBtn && !sendBtn.disabled) {
                sendBtn.click();
                return 'SENT';
            } else {
                // Buton tıklanamazsa Enter simülasyonu
                var input = document.querySelector('rich-textarea div[contenteditable="true"]');
                if (input) {
                    input.dispatchEvent(new KeyboardEvent('keydown', {
                        key: 'Enter', code: 'Enter', keyCode: 13,
                        which: 13, bubbles: true, cancelable: true, composed: true
                    }));
                    return 'ENTER_SENT';
                }
            }
            return 'FAILED';
        })()
    """.trimIndent()

        // The result is discarded; only the later polling shows whether the message went out.
        webView?.evaluateJavascript(js) { }
    }

    private fun startImageCapture() {
        pollingJob?.cancel()
        // 40 attempts, each after a 3 s delay, so the checks fall at 3 s, 6 s, … 120 s.
        pollingJob = scope.launch {
            val maxAttempts = 40 // 40 * 3sn = 2 dakika
            var attempts = 0

            while (attempts < maxAttempts) {
                delay(3000)
                attempts++
                onStatusUpdate?.invoke("Görsel bekleniyor... (${attempts * 3}s)")

                // True means the script handed an image to the bridge, not that a file was saved;
                // the bridge then reports success or error through the callbacks.
                val found = captureImage()
                if (found) return@launch
            }
            // Reached only after 40 checks found no image.
            onError?.invoke("Görsel bulunamadı — Gemini henüz oluşturmamış olabilir")
        }
    }

    /**
     * Gemini yanıtından en son modele ait görseli bulur ve Canvas üzerinden yakalar.
     * Sadece "model-response" etiketine sahip kaplayıcı içerisindeki imajlara bakar.
     */
    private suspend fun captureImage(): Boolean = suspendCancellableCoroutine { cont ->
        // Kullanıcının gönderdiği yükleme görselinin yanlışlıkla çekilmemesi için
        // en son modele ait (model-response) olan kaplayıcıdaki görseli hedefler.
        val js = """
            (function() {
                var modelResponses = document.querySelectorAll('model-response');
                if (modelResponses.length === 0) return 'NONE';
                
                var lastResponse = modelResponses[modelResponses.length - 1];
                var imgs = lastResponse.querySelectorAll('img');
                var target = null;
                
                for (var i = imgs.length - 1; i >= 0; i--) {
                    var img = imgs[i];
                    var w = img.naturalWidth || img.width || 0;
                    var h = img.naturalHeight || img.height || 0;
                    var src = img.src || '';
                    
                    if (w < 256 || h < 256) continue;
                    if (src.includes('avatar') || src.includes('favicon') || src.endsWith('.svg')) continue;
                    
                    // Kendi yüklediğimiz fotoyu atla
                    var isUserImg = img.closest('user-query') || img.closest('.user-query');
                    if (isUserImg) continue;
                    
                    target = img;
                    break;
                }
                
                if (!target) return 'NONE';
                
                try {
                    var canvas = document.createElement('canvas');
                    canvas.width = target.naturalWidth;
                    canvas.height = target.naturalHeight;
                    var ctx = canvas.getContext('2d');
                    ctx.drawImage(target, 0, 0);
                    var dataUrl = canvas.toDataURL('image/png');
                    ModenaBridge.onImageCaptured(dataUrl);
                    return 'CAPTURED';
                } catch(e) {
                    ModenaBridge.onImageUrl(target.src);
                    return 'URL_SENT';
                }
            })()
        """.trimIndent()

        // The script walks the images of the last model-response from last to first. It skips
        // images under 256 px on either side (1024×1024 passes, 200×800 does not), avatar, favicon
        // and SVG sources, and anything inside a user query. If toDataURL throws on a cross-origin
        // (tainted) canvas, it sends the src URL instead.
        webView?.evaluateJavascript(js) { result ->
            val cleanResult = result.replace("\"", "")
            // Only CAPTURED or URL_SENT resume with true, so NONE makes the loop try again; the
            // onCancellation handler does nothing.
            cont.resume(cleanResult == "CAPTURED" || cleanResult == "URL_SENT") {
                // no-op
            }
        }
    }

    fun startImagePolling() {
        startImageCapture()
    }

    /**
     * Lets the caller put the WebView into its own layout.
     */
    fun getWebView(): WebView? = webView

    /**
     * Cancelling the scope also stops any bridge save still running; the bridge is removed before
     * the view is destroyed, and a later initialize builds a new scope.
     */
    fun destroy() {
        pollingJob?.cancel()
        scope.cancel()
        webView?.removeJavascriptInterface("ModenaBridge")
        webView?.destroy()
        webView = null
    }

    // ── Callbacks ────────────────────────────────────────────────────────────

    private var onImageReady: ((String) -> Unit)? = null
    /**
     * Both are assigned only by generateOutfitImage; until then, errors and statuses go nowhere.
     */
    private var onError: ((String) -> Unit)? = null
    private var onStatusUpdate: ((String) -> Unit)? = null

    // ── JavaScript Bridge — görsel base64 olarak buraya gelir ────────────────

    inner class ImageBridge {
        /**
         * Bridge methods are called on a WebView background thread, so the work goes to IO and
         * each callback switches back to Main.
         */
        @JavascriptInterface
        fun onImageCaptured(dataUrl: String) {
            // dataUrl = "data:image/png;base64,iVBORw0KG..."
            // İmajı işleme thread'inde kaydet
            scope.launch(Dispatchers.IO) {
                try {
                    // If "base64," is missing, the whole string is decoded, and a decode failure
                    // lands in the catch below.
                    val base64 = dataUrl.substringAfter("base64,")
                    val bytes = Base64.decode(base64, Base64.DEFAULT)
                    // decodeByteArray returns null for bytes that are not an image, which is
                    // handled as its own error.
                    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    if (bitmap == null) {
                        withContext(Dispatchers.Main) { onError?.invoke("Görsel çözümlenemedi") }
                        return@launch
                    }

                    // Named by the current milliseconds and re-encoded as PNG; PNG is lossless, so
                    // the quality value has no effect.
                    val file = File(imageDir, "outfit_${System.currentTimeMillis()}.png")
                    file.outputStream().use { out ->
                        bitmap.compress(Bitmap.CompressFormat.PNG, 95, out)
                    }

                    withContext(Dispatchers.Main) {
                        onStatusUpdate?.invoke("Görsel kaydedildi!")
                        onImageReady?.invoke(file.absolutePath)
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) { onError?.invoke("Görsel kaydedilemedi: ${e.message}") }
                }
            }
        }

        @JavascriptInterface
        fun onImageUrl(url: String) {
            // CORS nedeniyle canvas çalışmadıysa URL gelir — buradan indir
            scope.launch(Dispatchers.IO) {
                try {
                    // Malformed input and protocols java.net.URL does not know throw here and
                    // reach the catch; known ones such as file: are rejected by the check below.
                    val parsedUrl = java.net.URL(url)
                    val protocol = parsedUrl.protocol.lowercase()
                    if (protocol != "https" && protocol != "http") {
                        throw IllegalArgumentException("Desteklenmeyen adres türü: $protocol")
                    }
                    val urlConn = parsedUrl.openConnection().apply {
                        // The request carries a Gemini referer and fails after 15 s without a
                        // connection or 15 s without data.
                        setRequestProperty("Referer", "https://gemini.google.com/")
                        connectTimeout = 15000
                        readTimeout = 15000
                    }
                    urlConn.connect()
                    val stream = urlConn.getInputStream()
                    // Bytes are copied unchanged, so the .png name holds whatever format the
                    // server returns.
                    val file = File(imageDir, "outfit_${System.currentTimeMillis()}.png")
                    stream.use { file.outputStream().use { out -> stream.copyTo(out) } }

                    withContext(Dispatchers.Main) {
                        onStatusUpdate?.invoke("Görsel kaydedildi!")
                        onImageReady?.invoke(file.absolutePath)
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) { onError?.invoke("Görsel indirilemedi: ${e.message}") }
                }
            }
        }
    }
}
