/*
 * Exercises the forum screen in a one-route NavHost, signed in as u1 or without a session.
 * abrirForo sets or clears auth before composing, then waits for the rain question. That question
 * marks the list as loaded and is the one the answer tests open. visible matches a text exactly
 * or, with sub, as a substring.
 */
package com.example.falalapp

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.theme.FalalaTheme
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ForoTest {
    private val host = ComposeHost()
    @get:Rule val rules = host.rules
    private val c = host.compose
    private val user = UserProfile(ApplicationProvider.getApplicationContext())
    /**
     * conSesionEnviaUnaRespuesta reads this question back from the backend as id 1.
     */
    private val lluvia = "¿Qué planes bajo techo recomiendan en Bogotá cuando llueve?"

    private fun abrirForo(conSesion: Boolean) {
        if (conSesion) user.saveUserAuth(TestBackend.server.issueToken("u1", System.currentTimeMillis() / 1000 + 3600), "u1", "Ana", "ana@falala.test", "free")
        else user.clearUserAuth()
        c.setContent { FalalaTheme { val nav = rememberNavController()
            NavHost(nav, "foro") { composable("foro") { foroContent(user, nav) } } } }
        c.waitUntil(5000) { visible(lluvia) }
    }

    private fun visible(t: String, sub: Boolean = false) = c.onAllNodesWithText(t, substring = sub).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun buscaYFiltraPorCategoria() {
        abrirForo(conSesion = false)
        c.onNodeWithText("Salud").performClick()
        // No question is in Salud, so the empty-category message shows.
        c.waitUntil(5000) { visible("Sin preguntas en esta categoría") }
        c.onNodeWithText("Recreación").performClick()
        c.waitUntil(5000) { visible(lluvia) }
        // the search applies on the next category change
        c.onNode(hasSetTextAction()).performTextInput("granizo")
        c.onNodeWithText("Todas").performClick()
        c.waitUntil(5000) { visible("Sin resultados para \"granizo\"") }
    }

    @Test
    fun abreLaPreguntaConSusRespuestasSinSesionNoResponde() {
        abrirForo(conSesion = false)
        // Without a session there is no ask button.
        c.onNodeWithText("Preguntar").assertDoesNotExist()
        c.onNodeWithText(lluvia).performClick()
        // The answers are loaded once an answer mentioning Museo Interactivo Chiquitines appears.
        c.waitUntil(5000) { visible("Museo Interactivo Chiquitines", sub = true) }
        c.onNodeWithText("Responder").assertDoesNotExist()
    }

    @Test
    fun conSesionEnviaUnaRespuesta() {
        abrirForo(conSesion = true)
        c.onNodeWithText(lluvia).performClick()
        c.waitUntil(5000) { visible("Responder") }
        c.onNodeWithText("Responder").performClick()
        c.waitUntil(5000) { visible("Enviar respuesta") }
        // The answer field is taken as the last editable node, after the search field.
        c.onAllNodes(hasSetTextAction()).onLast().performTextInput("La biblioteca Virgilio Barco tiene sala infantil.")
        c.onNodeWithText("Enviar respuesta").performClick()
        c.waitUntil(5000) { visible("Tu respuesta fue enviada", sub = true) }
        // The question is read back from the server's listing to check the answer's text and that
        // u1 is its author.
        val detalle = ApiClient.get().listarPreguntas(null, null, 1).execute().body()!!.items.first { it.id == 1 }
        assertTrue(detalle.respuestas.any { it.texto.startsWith("La biblioteca Virgilio Barco") && it.autorId == "u1" })
    }

    @Test
    fun conSesionPreguntaYLaPreguntaCortaNoSeEnvia() {
        abrirForo(conSesion = true)
        c.onNodeWithText("Preguntar").performClick()
        c.waitUntil(5000) { visible("Enviar pregunta") }
        val campo = c.onAllNodes(hasSetTextAction()).onLast()
        // A six-character question is too short, so the send button stays disabled.
        campo.performTextInput("¿Y si?")
        c.onNodeWithText("Enviar pregunta").assertIsNotEnabled()
        // Replacing rather than appending swaps the short text for a full question.
        campo.performTextReplacement("¿Dónde hay clases de natación para bebés de un año?")
        c.onNodeWithText("Enviar pregunta").performClick()
        c.waitUntil(5000) { visible("¡Pregunta enviada!", sub = true) }
        // After sending, the new question shows in the list.
        c.waitUntil(5000) { visible("¿Dónde hay clases de natación para bebés de un año?") }
    }
}
