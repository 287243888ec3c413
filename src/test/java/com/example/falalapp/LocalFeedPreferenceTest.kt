/*
 * Checks LocalFeedPreference, the on-device ranking obtained from a context: repeated taps on a
 * place make its category the hint and lift the place to the top of a reranked feed, and repeated
 * quick video skips remove a place. Places are built from minimal JSON through Gson, so only slug
 * and categories are set.
 */
package com.example.falalapp

import androidx.test.core.app.ApplicationProvider
import com.example.falalapp.model.Lugar
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalFeedPreferenceTest {
    private fun lugar(slug: String, vararg cats: String): Lugar =
        Gson().fromJson("""{"slug":"$slug","categorias":${Gson().toJson(cats)}}""", Lugar::class.java)

    private val prefs get() = LocalFeedPreference.get(ApplicationProvider.getApplicationContext())

    @Test
    fun tapsGiveHintAndMoveThePlaceUp() {
        val parque = lugar("parque", "Parques")
        val feed = (1..2).map { lugar("museo$it", "museos") } + parque
        assertNull(prefs.getHint())
        // With no interaction yet, rerank returns the feed unchanged.
        assertEquals(feed, prefs.rerank(feed))
        repeat(8) { prefs.onCardTapped(parque) }
        // Eight taps on a "Parques" place give the hint in lower case, "parques".
        assertEquals("parques", prefs.getHint())
        assertEquals(parque, prefs.rerank(feed).first())
    }

    @Test
    fun quickSkipsBanThePlace() {
        val pasado = lugar("pasado", "cine")
        val feed = listOf(pasado, lugar("otro", "cine"))
        // Four views at 5% watched leave the order unchanged; the fifth drops the place.
        repeat(4) { prefs.onVideoWatched(pasado, 0.05f) }
        assertEquals(feed, prefs.rerank(feed))
        prefs.onVideoWatched(pasado, 0.05f)
        assertEquals(listOf("otro"), prefs.rerank(feed).map { it.slug })
    }
}
