/*
 * Launches MainActivity under Robolectric with native graphics and waits for the dashboard text,
 * then taps the Profil tab and waits for the profile greeting, saving a screenshot at each step.
 * DeviceRule runs first (order 0), so the device id, the cleared database singleton and the
 * weather URL are set before the activity rule (order 1) starts MainActivity. The screenshot
 * helper draws every window root into one PNG.
 */
package com.example.modena

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start in its host: MainActivity under Robolectric with the weather stand-in running,
 * the dashboard, then the profile tab as a user opens it, each written to target/screens/ as a PNG.
 * Run by README's start command; `mvn test` leaves it out (its name is not a test's).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule(order = 0)
    val device = DeviceRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // waitForText also advances the main looper, so the dashboard's database read and weather
        // request can finish. It fails after its 200 rounds.
        rule.waitForText("Profilini Oluştur")
        screenshot("dashboard")
        rule.onNodeWithContentDescription("Profil").performClick()
        rule.waitForText("Merhaba! Ben Modena")
        screenshot("profile")
    }

    /** Draws every window (the activity, then dialogs over a dim) into one Bitmap. */
    private fun screenshot(name: String) {
        rule.waitForIdle()
        val decor = rule.activity.window.decorView
        // The bitmap has the decor view's size, so a window larger than the activity is clipped.
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread {
            val canvas = Canvas(bmp)
            // WindowManagerGlobal and its mRoots list are hidden API, hence the reflection. Index
            // 0 is treated as the activity and every later root as a window drawn over it.
            val wmg = Class.forName("android.view.WindowManagerGlobal")
            val global = wmg.getMethod("getInstance").invoke(null)
            val roots = wmg.getDeclaredField("mRoots").apply { isAccessible = true }.get(global) as List<*>
            roots.map { it!!.javaClass.getMethod("getView").invoke(it) as View }.forEachIndexed { i, v ->
                if (i > 0) canvas.drawColor(0x66000000)
                // save and restore keep one window's translation from carrying into the next.
                canvas.save()
                if (i > 0) canvas.translate((decor.width - v.width) / 2f, (decor.height - v.height) / 2f)
                v.draw(canvas)
                canvas.restore()
            }
        }
        // The path is relative to the working directory, and mkdirs creates target/screens when it
        // is missing.
        val file = File("target/screens", "$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${file.absolutePath}")
    }
}
