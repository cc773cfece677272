/*
 * The app's start in its host, not a test: with the stand-in board running, launches MainActivity
 * under Robolectric, keeps it running for -Dseconds, then prints the screen's text (the Compose
 * semantics tree) and writes a PNG of the screen (-Dpng, default target/screen.png).
 *   mvn test -Dtest=StartApp -Dseconds=15
 */
package com.renvora.demo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        // The board answers in real time, so the main looper's clock is moved along with it.
        repeat((System.getProperty("seconds")?.toIntOrNull() ?: 10) * 10) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        compose.waitForIdle()
        println(compose.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE))
        val png = File(System.getProperty("png") ?: "target/screen.png").absoluteFile
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen PNG: $png")
    }
}
