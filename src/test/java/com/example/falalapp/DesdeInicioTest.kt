package com.example.falalapp

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.example.falalapp.network.ApiClient
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The default width of 320dp: a wider qualifier freezes dialogs holding a text field (robolectric#8460).
/** From the app's start: a place through Falali's "Ver lugar" (its video, its rating line) and the feed's comments. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h914dp")
class DesdeInicioTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val user = UserProfile(ctx)
    private val server = TestBackend.server

    @Before
    fun conCiudad() {
        startupProviders(ctx)
        user.saveCiudad("Bogotá")
    }


    /** Asks Falali, opens the place it proposes and waits for the full place. */
    private fun abrir(pregunta: String, descripcion: String) {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // a new conversation, whatever history other tests left with the assistant
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Nueva conversación")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Nueva conversación").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(pregunta)
        compose.onNodeWithContentDescription("Enviar").performClick()
        compose.shows("Ver lugar")
        compose.onNodeWithText("Ver lugar").performClick()
        compose.shows(descripcion)
    }

    /** The texts of the lightbox's metric columns (views, likes, comments), top to bottom. */
    private fun metricas(): List<String> {
        val ancho = compose.onAllNodes(isRoot()).fetchSemanticsNodes()[0].size.width
        return compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .filter { it.boundsInRoot.left > ancho * 0.8f }.sortedBy { it.boundsInRoot.top }
            .map { it.config[SemanticsProperties.Text].joinToString("") }.filter { it.matches(Regex("\\d+")) }
    }

    @Test
    fun theHlsVideoOpensInTheLightbox() {
        val vs = ApiClient.get().batchVideoStats(null, listOf(mapOf("lugarId" to 1, "videoIndex" to 0))).execute().body()!!["1_0"]!!
        abrir("granja con animales", "Granja de animales para alimentar conejos y ordeñar vacas")
        // grid: the video first, then portada and galeria; tiles are the clickables without text
        val tiles = compose.onAllNodes(SemanticsMatcher("tile") {
            it.config.contains(SemanticsActions.OnClick) && !it.config.contains(SemanticsProperties.Text)
        })
        compose.waitUntil(5000) { tiles.fetchSemanticsNodes().size == 4 }
        tiles[0].performClick()
        compose.shows("1 / 4")
        // the feed's peek at the start may count one more view of this video meanwhile
        compose.waitUntil(5000) {
            metricas().map(String::toInt).let { it.size == 3 && it[0] >= vs.vistas && it.drop(1) == listOf(vs.total, vs.comentarios) }
        }
    }

    @Test
    fun aPostedReviewShowsTheNewAverage() {
        user.saveUserAuth(server.issueToken("u4", System.currentTimeMillis() / 1000 + 3600), "u4", "Aldo", "aldo@falala.test", "free")
        abrir("museo de ciencia", "Museo de ciencia para tocar")
        compose.onNodeWithText("Info").performClick()
        compose.onNodeWithText("Calificar").performScrollTo().performClick()
        compose.onAllNodes(hasText("★") and hasAnyAncestor(isDialog()))[3].performTouchInput { down(center); advanceEventTime(120); up() }
        compose.onNodeWithText("Enviar").performClick()
        compose.waitUntil(5000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        val lista = ApiClient.get().getResenas(2, 20).execute().body()!!
        compose.shows("%.1f · ${lista.total} reseñas".format(lista.rating))
    }

    @Test
    fun theFeedsCommentInputIsOnScreenWhenTheSheetOpens() {
        user.saveUserAuth(server.issueToken("u1", System.currentTimeMillis() / 1000 + 3600), "u1", "Ana", "ana@falala.test", "free")
        // Mundo already opened once: no peek of the feed from the chat page
        ctx.getSharedPreferences("falala_ui", Context.MODE_PRIVATE).edit().putBoolean("feed_descubierto", true).apply()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("Mundo").performTouchInput { down(center); advanceEventTime(120); up() }
        compose.waitUntil(20_000) { runCatching { compose.onNodeWithContentDescription("Comentarios").assertIsDisplayed() }.isSuccess }
        compose.onNodeWithContentDescription("Comentarios").performClick()
        compose.onNode(hasSetTextAction() and hasText("Escribe un comentario…")).assertIsDisplayed()
    }
}
