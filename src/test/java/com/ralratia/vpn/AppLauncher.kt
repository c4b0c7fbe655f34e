package com.ralratia.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app: the API stand-in on loopback, the Application from the manifest, MainActivity
 * through its launcher intent. Prints the texts on screen and writes target/screenshots/start.png.
 * Not a *Test class, so `mvn test` skips it; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun launch() {
        // The test waits for the server list so the dump and the screenshot show filled rows.
        AppTestSupport.launchWith(RuntimeEnvironment.getApplication()) { activity ->
            AppTestSupport.waitUntil("the server list") { activity.getViewModel().serversCache.isNotEmpty() }
            val root = activity.window.decorView
            fun dump(v: View, depth: Int) {
                // A hidden view and its children are skipped, so only what is on screen gets
                // printed.
                if (v.visibility != View.VISIBLE) return
                if (v is TextView && v.text.isNotEmpty()) println("  ".repeat(depth) + v.javaClass.simpleName + " \"" + v.text + "\"")
                if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
            }
            dump(root, 0)
            // The bitmap is drawn at the decor view's laid-out size; native graphics mode renders
            // real pixels.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // The path is relative to the working directory, and the folder is created if missing.
            val out = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${out.absolutePath}")
        }
    }
}
