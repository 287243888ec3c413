package com.example.falalapp

import android.Manifest
import android.content.Context
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.media3.common.C
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The app as the host starts it: MainActivity shows Main, the assistant and the feed (Back returns);
 * the start preloads the feed's first clips; logout returns there.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val user = UserProfile(ctx)
    private val server = TestBackend.server

    @Before
    fun conCiudad() {
        startupProviders(ctx)
        user.saveCiudad("Bogotá")
    }


    @Test
    fun mainShowsTheAssistantAndTheFeed() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.shows("Soy Falali")
        // entering Main asks for the notification permission
        compose.waitUntil(5_000) { shadowOf(activity).lastRequestedPermission != null }
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        compose.onNodeWithText("Mundo").performClick()
        val enFeed = { compose.onAllNodes(hasContentDescription("Me gusta")).fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(20_000) { enFeed() }
        // Back from the feed returns to the assistant's chat page
        compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(5_000) { !enFeed() }
        compose.shows("Escribe tu mensaje")
    }

    @Test
    fun aFeedVideoAndAFalaliQuestionAreCountedInTheSessionsHeartbeat() {
        resetStatic(AppAnalytics::class.java, "sessionDbId", null) // a fresh process
        val antes = server.sessions().size
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.shows("Soy Falali")
        compose.waitUntil(10_000) { server.sessions().size == antes + 1 }
        val vistas = server.recorded("video-view").size
        compose.onNodeWithText("Mundo").performClick()
        compose.waitUntil(20_000) { server.recorded("video-view").size > vistas }
        compose.runOnUiThread { activity.get().onBackPressedDispatcher.onBackPressed() }
        compose.shows("Escribe tu mensaje")
        compose.onNode(hasSetTextAction()).performTextInput("granja con animales")
        compose.onNodeWithContentDescription("Enviar").performClick()
        compose.shows("Ver lugar")
        activity.pause()
        val sesion = server.sessions().last()["id"]
        waitFor { server.recorded("heartbeat").any { it["id"] == sesion &&
            (it["videosVistos"] as Number).toInt() >= 1 && (it["preguntasIa"] as Number).toInt() == 1 } }
        compose.waitForIdle() // nothing left queued on the main looper for the next test
    }

    @Test
    fun startPreloadsTheFeedsFirstClipsIntoTheVideoCache() {
        // Mundo already seen: Main doesn't peek at the feed, whose own players would fill the cache too
        ctx.getSharedPreferences("falala_ui", Context.MODE_PRIVATE).edit().putBoolean("feed_descubierto", true).apply()
        // a fresh process: nothing fetched or preloaded yet, and an empty video cache
        AppCache.clear(ctx)
        resetStatic(FeedPreloadManager::class.java, "instance", null)
        resetStatic(VideoPreloader::class.java, "instance", null)
        val cache = VideoCache.get(ctx)
        cache.keys.forEach(cache::removeResource)
        (ctx as FalalaApp).onCreate()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitUntil(15_000) { AppCache.feed != null }
        val clips = AppCache.feed!!.take(6).map { l -> l.videos.first { !it.isHorizontal }.url }
        compose.waitUntil(15_000) { clips.all { cache.getCachedBytes(it, 0, C.LENGTH_UNSET.toLong()) > 0 } }
        // the screen settles before the test ends: Robolectric drops what is left queued on the main looper
        compose.waitForIdle()
    }

    @Test
    fun logoutFromProfileClearsTheSessionAndReturnsToMain() {
        user.saveUserAuth(server.issueToken("u1", System.currentTimeMillis() / 1000 + 3600), "u1", "Ana", "ana@falala.test", "free")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithContentDescription("Mi cuenta").performClick()
        compose.waitUntil(15_000) {
            runCatching { compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Cerrar sesión")) }.isSuccess
        }
        compose.onNodeWithText("Cerrar sesión").performClick()
        compose.shows("Soy Falali")
        assertFalse(user.isLoggedIn())
        assertNull(AppCache.tarjetas)
    }
}
