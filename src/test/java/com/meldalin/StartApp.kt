/*
 * Runs as a single test. It starts a BackendServer, exports its URL and builds DashBoardActivity
 * through create, start and resume. After letting the main looper run, it renders the decor view
 * to a PNG and gathers the visible texts into a file and standard output. The finally block stops
 * the backend and Koin even when a step throws.
 */
package com.meldalin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.meldalin.backend.BackendServer
import com.meldalin.ui.DashBoardActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start command (README): runs the app under Robolectric, its host on this machine, against
 * the backend replacement, launches DashBoardActivity as Android's launcher would, and writes
 * what the screen shows to target/start/home.png and target/start/screen.txt.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val backend = BackendServer()
        backend.start()
        System.setProperty("meldalin.api.url", backend.url)
        try {
            val activity = Robolectric.buildActivity(DashBoardActivity::class.java).setup().get()
            // Idles a fixed twenty rounds with 50 ms sleeps, about one second, instead of waiting
            // on a condition, so answers arriving later are not in the capture.
            repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
            val root = activity.window.decorView
            val dir = File("target/start").apply { mkdirs() }
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            FileOutputStream(File(dir, "home.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val texts = ArrayList<String>()
            collectTexts(root, texts)
            File(dir, "screen.txt").writeText(texts.joinToString("\n"))
            println("Screen: ${File(dir, "home.png").absolutePath}")
            texts.forEach { println("  $it") }
        } finally {
            backend.stop()
            stopKoin()
        }
    }

    private fun collectTexts(view: View, out: MutableList<String>) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped entirely. Texts come out depth-first in child order.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) out += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), out)
    }
}
