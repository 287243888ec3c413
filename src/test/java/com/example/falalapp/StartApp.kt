package com.example.falalapp

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): Robolectric, the app's host here, starts the app as a device would
 * (FalalaApp, then MainActivity) against the backend replacement on this machine, then prints what
 * the screen shows and writes target/start.png where native graphics can draw it.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    companion object {
        @BeforeClass @JvmStatic
        fun backend() = println("Backend replacement at ${TestBackend.server.baseUrl()}")
    }

    init {
        startupProviders(androidx.test.core.app.ApplicationProvider.getApplicationContext())
    }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        app.waitForIdle()
        Thread.sleep(2000)
        app.waitForIdle()
        // one root for the activity's window, one more for each dialog over it
        val roots = app.onAllNodes(isRoot(), useUnmergedTree = true)
        for (i in roots.fetchSemanticsNodes().indices) println(roots[i].printToString(maxDepth = Int.MAX_VALUE))
        try {
            val view = app.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            app.runOnUiThread { view.draw(Canvas(bitmap)) }
            val png = File("target/start.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot of the activity's window: ${png.absolutePath}")
        } catch (e: Throwable) {
            println("No screenshot: ${e.message}")
        }
    }
}
