package com.example.falalapp

import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.screen.ChatViewModel
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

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


    /** Starts the app and asks Falali in a new conversation; returns once the place's card is in. */
    private fun preguntar(pregunta: String): ActivityController<MainActivity> {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        // a new conversation, whatever history other tests left with the assistant
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Nueva conversación")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Nueva conversación").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(pregunta)
        compose.onNodeWithContentDescription("Enviar").performClick()
        compose.shows("Ver lugar")
        return app
    }

    /** Asks Falali, opens the place it proposes and waits for the full place. */
    private fun abrir(pregunta: String, descripcion: String) {
        preguntar(pregunta)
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
        preguntar("granja con animales")
        // a view of the video counted after Falali's card: the full place then differs from the card's copy
        ApiClient.get().postVideoView(mapOf("lugarId" to "1", "videoIndex" to "0", "sessionId" to "otra")).execute()
        val vs = ApiClient.get().batchVideoStats(null, listOf(mapOf("lugarId" to 1, "videoIndex" to 0))).execute().body()!!["1_0"]!!
        compose.onNodeWithText("Ver lugar").performClick()
        compose.shows("Granja de animales para alimentar conejos y ordeñar vacas")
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

    @Test
    fun openingMapsWithoutAMapsAppKeepsThePlaceOpen() {
        abrir("granja con animales", "Granja de animales para alimentar conejos y ordeñar vacas")
        compose.onNodeWithText("Info").performClick()
        // from here on an intent that no installed app handles is refused
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).checkActivities(true)
        compose.onNodeWithText("Abrir en Maps").performScrollTo().performClick()
        compose.onNodeWithText("Abrir en Maps").assertExists()
    }

    /** The bubbles after the first wait on the main looper's clock, which moves only when told. */
    private fun dejarPasar(ms: Long) = repeat((ms / 100).toInt()) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        compose.waitForIdle()
    }

    @Test
    fun aNewConversationDropsTheReplyStillArriving() {
        preguntar("granja con animales")
        compose.onNodeWithContentDescription("Nueva conversación").performClick()
        dejarPasar(3_000)
        compose.onNodeWithText("Soy Falali", substring = true).assertExists()
        compose.onAllNodesWithText("Te recomiendo", substring = true).assertCountEquals(0)
        compose.onAllNodesWithText("Ver lugar").assertCountEquals(0)
    }

    @Test
    fun falalisConversationComesBackWhenTheAppIsRestored() {
        val app = preguntar("granja con animales")
        dejarPasar(3_000)
        // stored once the last bubble is in (the assistant's own preferences, see MainScreenTest)
        val prefs = ViewModelProvider(app.get())[ChatViewModel::class.java].getApplication<Application>()
            .getSharedPreferences("falala_prefs", Context.MODE_PRIVATE)
        compose.waitUntil(5_000) { prefs.getString("chat_ai_messages", "")!!.contains("granja con animales") }
        // the system ends the app in the background and brings it back with its saved state
        val estado = Bundle().also { app.saveInstanceState(it) }
        app.pause().stop().destroy()
        Robolectric.buildActivity(MainActivity::class.java).setup(estado)
        compose.shows("Te recomiendo")
        compose.onNodeWithText("granja con animales").assertExists()
    }
}
