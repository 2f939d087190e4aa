/*
 * Holds the setup that the Robolectric tests share. DeviceRule calls freshStart before each test,
 * which gives the device an ANDROID_ID, clears the ModenaDatabase singleton and points the weather
 * URL property at a local HTTP server started once per run. The other helpers move the main looper
 * by hand: idleFor advances its clock, waitForText polls the Compose tree between such advances,
 * and playGeminiPage drives a WebView script by script by answering each evaluateJavascript
 * callback itself.
 */
package com.example.modena

import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.webkit.WebView
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.example.modena.core.ai.GeminiImageService
import com.example.modena.core.config.SettingsManager
import com.example.modena.data.db.ModenaDatabase
import com.example.modena.data.model.UserProfile
import com.example.modena.stubs.WeatherStub
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Goes before the activity rule: the device's id and a fresh start (TestSupport.freshStart). */
class DeviceRule : ExternalResource() {
    override fun before() = TestSupport.freshStart()
}

/** What the tests share: a fresh database per test, the weather stand-in, and a few shortcuts. */
object TestSupport {
    /**
     * lazy starts the server on first use. The same server and port then serve every later test in
     * the run.
     */
    private val weather by lazy { WeatherStub.start() }

    val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Each test has its own application, so the database singleton of the last one is dropped. The
     * device gives an ANDROID_ID, as every real one does.
     */
    fun freshStart() {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        // Setting the static INSTANCE to null makes the next ModenaDatabase.get build a database
        // for the current application instead of returning the last test's one.
        ModenaDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        // Port 0 was asked for at start, so the real port is read back from the running server.
        System.setProperty("modena.weather.url", "http://127.0.0.1:${weather.address.port}")
    }

    fun setApiKey(key: String = "test-key") = SettingsManager.setApiKey(context, key)

    fun completeProfile(name: String = "Ayşe", city: String = "Trabzon") = UserProfile(
        name = name, gender = "Kadın", age = 28, profession = "Mimar", workEnvironment = "Ofis",
        hairColor = "Siyah", skinTone = "Buğday", styleDNA = listOf("Minimal"), city = city,
        isProfileComplete = true
    ).also { runBlocking { ModenaDatabase.get(context).dao().saveProfile(it) } }

    /** Lets the main looper's delayed work (typing pauses, polling) run. */
    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Plays the Gemini page in the service's WebView until done() holds: the page loads, the input
     * is found, each script is answered and the image goes to ModenaBridge. Returns the prompt sent.
     */
    fun playGeminiPage(webView: WebView, image: ByteArray, idle: () -> Unit, done: () -> Boolean): String {
        val page = shadowOf(webView)
        val bridge = page.getJavascriptInterface("ModenaBridge") as GeminiImageService.ImageBridge
        // The shadow WebView only records the URL, so onPageFinished is fired by hand to start the
        // service's chain of scripts.
        page.webViewClient.onPageFinished(webView, page.lastLoadedUrl)
        // A callback already present before the loop counts as answered, so only scripts evaluated
        // after this point get a reply.
        var answered: Any? = page.lastEvaluatedJavascriptCallback
        var sentPrompt = ""
        // Each of at most 200 rounds sleeps 20 ms of real time for background threads, runs the
        // caller's idle step and advances 500 ms of looper time, up to 100 s of looper time in
        // all.
        for (i in 1..200) {
            Thread.sleep(20)
            idle()
            idleFor(500)
            val callback = page.lastEvaluatedJavascriptCallback
            // A new evaluateJavascript call leaves a new callback object, which the identity check
            // tells apart from the one already answered.
            if (callback != null && callback !== answered) {
                answered = callback
                val script = page.lastEvaluatedJavascript
                // The prompt is sent Base64-encoded inside atob('...'), so the text between the
                // quotes is decoded and kept as the result. It stays empty when no such script is
                // seen.
                if (script.contains("atob('")) sentPrompt = String(Base64.decode(script.substringAfter("atob('").substringBefore("'"), Base64.DEFAULT))
                // The image goes through the bridge as a PNG data URL before the capture script's
                // callback gets its reply.
                if (script.contains("model-response")) bridge.onImageCaptured("data:image/png;base64," + Base64.encodeToString(image, Base64.NO_WRAP))
                // Replies are JSON string literals, quoted as evaluateJavascript delivers them:
                // the NOT_READY check gets LOGGED_IN, the capture script gets CAPTURED and any
                // other script gets SENT.
                callback.onReceiveValue(if (script.contains("NOT_READY")) "\"LOGGED_IN\"" else if (script.contains("model-response")) "\"CAPTURED\"" else "\"SENT\"")
            }
            if (done()) break
        }
        return sentPrompt
    }
}

/**
 * Waits until a node shows the text, letting both background threads (Room, HTTP) and the main
 * looper's delays move on: up to 50 s of looper time.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = true) {
    // 200 rounds of 250 ms of looper time give the 50 s. The 20 ms real sleep lets Room and HTTP
    // threads post their results first.
    repeat(200) {
        waitForIdle()
        // fetchSemanticsNodes returns an empty list instead of failing when no node matches, so
        // polling can go on.
        if (onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()) return
        Thread.sleep(20)
        TestSupport.idleFor(250)
    }
    throw AssertionError("no node with text '$text'")
}
