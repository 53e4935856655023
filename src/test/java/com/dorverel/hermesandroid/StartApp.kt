/*
 * Runs the real MainActivity under Robolectric with native graphics on a 400 by 800 dp screen,
 * pumping its main looper for a set time. It then captures the window and lists the texts it
 * shows.
 */
package com.dorverel.hermesandroid

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's host (not a test): launches MainActivity as the phone would, keeps its main
 * looper running for hermes.run.seconds, then saves the window as target/hermes-screen.png and
 * prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    @Test
    fun start() {
        useAndroidHttp()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Read in seconds, with 5 when unset; for example, 30 gives until = now + 30000 ms.
        val until = System.currentTimeMillis() + (System.getProperty("hermes.run.seconds") ?: "5").toLong() * 1000
        while (System.currentTimeMillis() < until) {
            // Each pass runs what was posted to the main thread since the last one, so the screen
            // keeps updating before capture.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        val png = File("target/hermes-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("MainActivity shows: " + texts(window).joinToString(" | "))
        println("Window saved as ${png.absolutePath}")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        // Hidden views drop their whole subtree; a TextView with blank text reports its hint
        // instead.
        view is TextView -> listOf(view.text.toString().ifBlank { view.hint?.toString().orEmpty() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
