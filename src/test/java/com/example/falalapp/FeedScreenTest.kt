/*
 * Hosts MainScreen directly, with callbacks that record opened places in abiertos and chat
 * requests in chats, then switches to the Mundo page. abrirMundo waits up to 20 seconds for any
 * known place name and returns the first one visible, so each test acts on whichever place the
 * first page shows. ids turns that name into the place id for backend checks. setUp marks the feed
 * as already discovered and saves Bogotá before anything is composed.
 */
package com.example.falalapp

import android.content.Context
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.screen.MainScreen
import com.example.falalapp.ui.theme.FalalaTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The feed ("Mundo", page 1 of MainScreen) and its video interactions, against the backend. */
@RunWith(RobolectricTestRunner::class)
class FeedScreenTest {
    private val host = ComposeHost()
    @get:Rule val rules = host.rules
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val user = UserProfile(ctx)
    private val server = TestBackend.server
    /**
     * Each entry is the string the screen gives its open callback; only whether it holds the place
     * name is checked.
     */
    private val abiertos = mutableListOf<String>()
    /**
     * Pairs of place id and name received by the chat callback.
     */
    private val chats = mutableListOf<Pair<Int, String>>()

    @Before fun setUp() {
        ctx.getSharedPreferences("falala_ui", Context.MODE_PRIVATE).edit().putBoolean("feed_descubierto", true).apply()
        user.saveCiudad("Bogotá")
    }

    private fun has(t: String) = host.compose.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty()

    // the first page may be FalalaApp's warm-up (no city yet) or the screen's own request (Bogotá)
    private val ids = mapOf("Granja Los Pollitos" to 1, "Museo Interactivo Chiquitines" to 2, "Dra. Laura Méndez, pediatra" to 3,
        "Parque Aventura Arví Kids" to 4, "Festival de Títeres en el Parque" to 6)

    private fun abrirMundo(): String {
        host.compose.setContent {
            FalalaTheme { MainScreen(user, { abiertos += it }, {}, { id, n -> chats += id to n }) }
        }
        host.compose.onNodeWithText("Mundo").performClick()
        host.compose.waitUntil(20_000) { ids.keys.any { has(it) } }
        return ids.keys.first { has(it) }
    }

    @Test
    fun feedOpensAPlaceChatsWithItAndLoadsMoreNearTheEnd() {
        val nombre = abrirMundo()
        host.compose.onNodeWithText(nombre).performClick()
        // single() fails unless exactly one open was reported.
        assertTrue(abiertos.single().contains(nombre))
        host.compose.onNodeWithContentDescription("Chatear").performClick()
        assertEquals(ids.getValue(nombre) to nombre, chats.single())
        // Showing the video sends a video-view for its place; the recorded lugarId is compared as
        // a Long.
        host.compose.waitUntil(5000) { server.recorded("video-view").any { it["lugarId"] == ids.getValue(nombre).toLong() } }
        // Feed requests so far, so a later count above this shows a new page was requested.
        val antes = server.recorded("feed").size
        // the next page is asked for as the index nears the end of the list
        repeat(5) {
            // Swipes only while no new feed request has appeared, at most five times.
            if (server.recorded("feed").size == antes) host.compose.onRoot().performTouchInput { swipeUp() }
            host.compose.waitForIdle()
        }
        host.compose.waitUntil(5000) { server.recorded("feed").size > antes }
        // The newest feed request carries the saved city.
        assertEquals("Bogotá", server.recorded("feed").last()["ciudad"])
    }

    @Test
    fun signedInUserLikesCommentsAndDeletesTheComment() {
        val now = System.currentTimeMillis() / 1000
        val token = server.issueToken("u1", now + 3600)
        user.saveUserAuth(token, "u1", "Ana", "ana@falala.test", "free")
        val id = ids.getValue(abrirMundo())
        // Reads the liked flag of the place's video 0 from the backend with the user's token.
        fun liked() = ApiClient.get().getVideoStats("Bearer $token", id, 0).execute().body()!!.liked
        val antes = liked()
        host.compose.onNodeWithContentDescription("Me gusta").performClick()
        // Comparing with the starting value works whether the video began liked or not.
        host.compose.waitUntil(5000) { liked() != antes }
        host.compose.onNodeWithContentDescription("Comentarios").performClick()
        host.compose.onNode(hasSetTextAction() and hasText("Escribe un comentario…")).performTextInput("¡Qué lindo!")
        // The send control is the clickable, non-editable sibling of the comment field.
        host.compose.onNode(hasClickAction() and !hasSetTextAction() and hasAnySibling(hasSetTextAction())).performClick()
        fun enServidor() = ApiClient.get().getComentarios(id, 0).execute().body()!!.any { it.texto == "¡Qué lindo!" }
        // the posted comment heads the list, with "Eliminar" as it is the user's own
        host.compose.waitUntil(5000) { has("Eliminar") }
        assertTrue(enServidor())
        host.compose.onNodeWithText("Eliminar").performClick()
        host.compose.waitUntil(5000) { !has("Eliminar") }
        // After deleting, the server no longer lists the comment.
        assertFalse(enServidor())
    }
}
