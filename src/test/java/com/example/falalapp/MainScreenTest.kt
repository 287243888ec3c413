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
import androidx.test.espresso.Espresso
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
import org.robolectric.Shadows.shadowOf

/**
 * The main shell through MainScreen (MainScreenRoute needs MainActivity, not compiled yet):
 * the assistant chat, the city picker and the pager.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val host = ComposeHost()
    @get:Rule val rules = host.rules
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val user = UserProfile(ctx)
    private val ui get() = ctx.getSharedPreferences("falala_ui", Context.MODE_PRIVATE)
    private val abiertos = mutableListOf<String>()

    @Before fun setUp() {
        TestBackend.server
        ui.edit().putBoolean("feed_descubierto", true).apply()
    }

    private fun show() = host.compose.setContent {
        FalalaTheme { MainScreen(user, { abiertos += it }, {}, { _, _ -> }) }
    }

    private fun waitText(t: String) = host.compose.waitUntil(8000) {
        host.compose.onAllNodesWithTextOrEmpty(t)
    }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextOrEmpty(t: String) =
        onAllNodes(androidx.compose.ui.test.hasText(t)).fetchSemanticsNodes().isNotEmpty()

    private fun enviar(texto: String) {
        host.compose.onNode(hasSetTextAction()).performTextInput(texto)
        host.compose.onNodeWithContentDescription("Enviar").performClick()
    }

    @Test
    fun assistantAnswersFromStoredPlacesAndTheCardOpensThePlace() {
        user.saveCiudad("Bogotá")
        show()
        waitText("Soy Falali")
        enviar("granja con animales")
        waitText("Ver lugar")
        assertTrue(host.compose.onAllNodesWithTextOrEmpty("Granja Los Pollitos"))
        val req = TestBackend.server.recorded("chat-mensaje").last()
        assertEquals("Bogotá", req["ciudad"])
        host.compose.onNodeWithText("Ver lugar").performClick()
        assertTrue(abiertos.single().contains("Granja Los Pollitos"))
        host.compose.waitUntil(3000) {
            ctx.getSharedPreferences("falala_prefs", Context.MODE_PRIVATE).getString("chat_ai_messages", "")!!.contains("granja con animales")
        }
    }

    @Test
    fun categoryChipsSearchAndNewConversationStartsOver() {
        user.saveCiudad("Medellín")
        show()
        enviar("zzzz inexistente")
        waitText("teatro")
        host.compose.onNodeWithText("teatro").performClick()
        waitText("Festival de Títeres en el Parque")
        val sesion = ctx.getSharedPreferences("falala_prefs", Context.MODE_PRIVATE).getString("chat_ai_session", null)
        host.compose.onNodeWithContentDescription("Nueva conversación").performClick()
        host.compose.waitUntil(3000) { !host.compose.onAllNodesWithTextOrEmpty("teatro") }
        assertTrue(host.compose.onAllNodesWithTextOrEmpty("Soy Falali"))
        assertFalse(sesion == ctx.getSharedPreferences("falala_prefs", Context.MODE_PRIVATE).getString("chat_ai_session", null))
    }

    @Test
    fun cityPickerSavesATypedCityAndRefusesABlankOne() {
        show()
        waitText("¿Dónde vives?")
        host.compose.onNodeWithText("Listo").assertIsNotEnabled()
        host.compose.onNode(hasSetTextAction() and androidx.compose.ui.test.hasText("Escribe tu ciudad")).performTextInput(" Tunja ")
        host.compose.onNodeWithText("Listo").performClick()
        host.compose.waitUntil(3000) { !host.compose.onAllNodesWithTextOrEmpty("¿Dónde vives?") }
        assertEquals("Tunja", user.ciudad)
        assertTrue(ui.getBoolean("ciudad_preguntada", false))
    }

    @Test
    fun locationWithoutAnAnswerFallsBackAndClosesTheDialog() {
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        show()
        waitText("Usar mi ubicación")
        host.compose.onNodeWithText("Usar mi ubicación").performClick()
        host.compose.waitUntil(8000) { !host.compose.onAllNodesWithTextOrEmpty("¿Dónde vives?") }
        assertTrue(ui.getBoolean("ciudad_preguntada", false))
        assertEquals("", user.ciudad)
    }

    @Test
    fun mundoShowsTheFeedAndBackReturnsToTheChat() {
        user.saveCiudad("Bogotá")
        show()
        host.compose.onNodeWithText("Mundo").performClick()
        waitText("Granja Los Pollitos")
        Espresso.pressBack()
        host.compose.waitUntil(5000) { !host.compose.onAllNodesWithTextOrEmpty("Granja Los Pollitos") }
        assertTrue(host.compose.onAllNodesWithTextOrEmpty("Soy Falali"))
    }
}
