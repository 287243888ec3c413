/*
 * Tests what FalalaApp does at process start and how AppAnalytics reports sessions, against the
 * shared test backend. waitFor is the polling loop these tests rely on, because Retrofit callbacks
 * land on the main looper, which Robolectric runs only when it is idled. resetStatic sets static
 * fields so the singletons behave as in a new process.
 */
package com.example.falalapp

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Idles the main looper (where Retrofit delivers) until [done] holds. */
fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // check throws IllegalStateException("timed out") once the deadline passes; done is always
        // evaluated at least once.
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The pause lets background threads finish network calls between idles.
        Thread.sleep(20)
    }
}

internal fun resetStatic(owner: Class<*>, field: String, value: Any?) =
    owner.getDeclaredField(field).apply { isAccessible = true }.set(null, value)

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val server = TestBackend.server
    private val app = ApplicationProvider.getApplicationContext<FalalaApp>()

    @Test
    fun startWarmsFeedAndProfileFromTheServer() {
        // a fresh process: nothing cached or started yet
        AppCache.clear(app); ProfilePreloader.reset()
        resetStatic(FeedPreloadManager::class.java, "instance", null)
        UserProfile(app).saveUserAuth(server.issueToken("u1", System.currentTimeMillis() / 1000 + 3600), "u1", "Ana", "ana@falala.test", "free")
        // onCreate is called directly to rerun startup against the emptied caches.
        app.onCreate()
        waitFor { AppCache.feed != null && AppCache.tarjetas != null && AppCache.alianzas != null }
        // a place whose only video is on YouTube is left out of the feed
        val slugs = AppCache.feed!!.map { it.slug }
        assertTrue(slugs.isNotEmpty() && "taller-de-arte-colorines" !in slugs)
        // u1 owns exactly one card, with id "1".
        assertEquals(listOf("1"), AppCache.tarjetas!!.map { it.id })
        assertTrue(FeedPreloadManager.get().isReady())
    }

    @Test
    fun analyticsStartsASessionAndHeartbeatsReachTheServer() {
        // With sessionDbId cleared, onForeground starts a new session instead of continuing one.
        resetStatic(AppAnalytics::class.java, "sessionDbId", null)
        val antes = server.sessions().size
        AppAnalytics.onForeground(app)
        waitFor { server.sessions().size == antes + 1 }
        val sesion = server.sessions().last()
        assertEquals(UserProfile(app).getSessionId(), sesion["sessionId"])
        AppAnalytics.cardVista()
        waitFor {
            // onBackground is called on every poll, so the loop keeps going until a heartbeat with
            // one card view reaches the server.
            AppAnalytics.onBackground()
            server.recorded("heartbeat").any { it["id"] == sesion["id"] && (it["cardViews"] as Number).toInt() == 1 }
        }
        // back within the grace period: the same session goes on
        AppAnalytics.onForeground(app)
        // The session count is unchanged.
        assertEquals(antes + 1, server.sessions().size)
    }
}
