/*
 * Composes MainScreen with a UserProfile and callbacks, recording the places it asks to open in
 * abiertos, and drives the assistant chat and the city picker. Before each test setUp reads
 * TestBackend.server and marks the feed as discovered in the "falala_ui" preferences. The bot's
 * replies come after delays on the main looper, so esperar alternates between idling Compose,
 * checking the condition, sleeping and advancing the looper. A failed wait is rethrown with the
 * semantics tree printed.
 */
package com.example.falalapp

import android.Manifest
import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.example.falalapp.ui.screen.ChatViewModel
import com.example.falalapp.ui.screen.MainScreen
import com.example.falalapp.ui.theme.FalalaTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The main shell through MainScreen: the assistant chat and the city picker. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val host = ComposeHost()
    @get:Rule val rules = host.rules
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val user = UserProfile(ctx)
    private val ui get() = ctx.getSharedPreferences("falala_ui", Context.MODE_PRIVATE)
    private val abiertos = mutableListOf<String>()

    @Before fun setUp() {
        // Read only for the initialisation its access triggers, so the backend exists before any
        // screen is composed.
        TestBackend.server
        ui.edit().putBoolean("feed_descubierto", true).apply()
    }

    private var activity: androidx.activity.ComponentActivity? = null

    private fun show() = host.compose.setContent {
        // Captures the hosting activity so chatPrefs can get the ChatViewModel scoped to it.
        activity = androidx.compose.ui.platform.LocalContext.current as androidx.activity.ComponentActivity
        // The first callback appends whatever MainScreen asks to open to abiertos; the others do
        // nothing.
        FalalaTheme { MainScreen(user, { abiertos += it }, {}, { _, _ -> }) }
    }

    /**
     * The chat's own preferences: AndroidViewModelFactory keeps the first test's Application in a
     * static singleton (one Application per process on a device), so read them through the ViewModel.
     */
    private fun chatPrefs() = androidx.lifecycle.ViewModelProvider(activity!!)[ChatViewModel::class.java]
        .getApplication<android.app.Application>().getSharedPreferences("falala_prefs", Context.MODE_PRIVATE)

    private fun <T> dump(block: () -> T): T = try { block() } catch (e: Throwable) {
        // The printed semantics tree becomes the error message, with the original failure kept as
        // its cause.
        throw AssertionError(host.compose.onRoot(useUnmergedTree = false).printToString(), e)
    }

    /** The bot's bubbles come one at a time after delays on the main looper, whose clock only moves when told. */
    private fun esperar(cond: () -> Boolean) = dump<Unit> {
        // At most 300 rounds: each sleeps 30 ms and moves the looper 100 ms, about 9 s of real
        // time and 30 s of looper time.
        for (i in 0 until 300) {
            host.compose.waitForIdle()
            if (cond()) return@dump
            Thread.sleep(30)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        }
        throw AssertionError("condition not met")
    }

    private fun waitText(t: String) = esperar { host.compose.onAllNodesWithTextOrEmpty(t) }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextOrEmpty(t: String) =
        onAllNodes(androidx.compose.ui.test.hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun enviar(texto: String) {
        host.compose.onNode(hasSetTextAction()).performTextInput(texto)
        host.compose.onNodeWithContentDescription("Enviar").performClick()
    }

    @Test
    fun assistantAnswersFromStoredPlacesAndTheCardOpensThePlace() {
        // With a city already saved, the chat request carries it, as asserted below.
        user.saveCiudad("Bogotá")
        show()
        waitText("Soy Falali")
        enviar("granja con animales")
        waitText("Ver lugar")
        assertTrue(host.compose.onAllNodesWithTextOrEmpty("Granja Los Pollitos"))
        // The last recorded chat request must carry the saved city.
        val req = TestBackend.server.recorded("chat-mensaje").last()
        assertEquals("Bogotá", req["ciudad"])
        host.compose.onNodeWithText("Ver lugar").performClick()
        // single() requires exactly one open request, and it must name the place.
        assertTrue(abiertos.single().contains("Granja Los Pollitos"))
        // the bubbles arrive one at a time (delays on the main looper), then the history is saved
        esperar {
            // The history is saved under "chat_ai_messages" only after all bubbles have arrived.
            chatPrefs().getString("chat_ai_messages", "")!!.contains("granja con animales")
        }
    }

    @Test
    fun categoryChipsSearchAndNewConversationStartsOver() {
        user.saveCiudad("Medellín")
        show()
        // A query that matches nothing makes the bot offer category chips, one of them "teatro".
        enviar("zzzz inexistente")
        waitText("teatro")
        host.compose.onNodeWithText("teatro").performClick()
        waitText("Festival de Títeres en el Parque")
        val prefs = chatPrefs()
        // The session id before the reset; starting a new conversation must replace it.
        val sesion = prefs.getString("chat_ai_session", null)
        host.compose.onNodeWithContentDescription("Nueva conversación").performClick()
        esperar { !host.compose.onAllNodesWithTextOrEmpty("Festival de Títeres") }
        assertTrue(host.compose.onAllNodesWithTextOrEmpty("Soy Falali"))
        assertNotEquals(sesion, prefs.getString("chat_ai_session", null))
    }

    @Test
    fun cityPickerSavesATypedCityAndRefusesABlankOne() {
        show()
        waitText("¿Dónde vives?")
        host.compose.onNodeWithText("Listo").assertIsNotEnabled()
        // The city is typed with surrounding spaces and must be saved trimmed.
        host.compose.onNode(hasSetTextAction() and androidx.compose.ui.test.hasText("Escribe tu ciudad")).performTextInput(" Tunja ")
        host.compose.onNodeWithText("Listo").performClick()
        host.compose.waitUntil(3000) { !host.compose.onAllNodesWithTextOrEmpty("¿Dónde vives?") }
        assertEquals("Tunja", user.ciudad)
        // Either way the picker is marked as asked, so it is not shown again.
        assertTrue(ui.getBoolean("ciudad_preguntada", false))
    }

    @Test
    fun locationWithoutAFixFallsBackAndClosesTheDialog() {
        // the device holds no fix: the fused location answers none and no city is saved
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        show()
        waitText("Usar mi ubicación")
        host.compose.onNodeWithText("Usar mi ubicación").performClick()
        // Without a location fix the dialog still closes, marks the question as asked and leaves
        // the city empty.
        host.compose.waitUntil(8000) { !host.compose.onAllNodesWithTextOrEmpty("¿Dónde vives?") }
        assertTrue(ui.getBoolean("ciudad_preguntada", false))
        assertEquals("", user.ciudad)
    }
}
