/*
 * Checks the course list's category filter, the detail it opens, and that a Gold plan lifts the
 * Premium lock. abrirCursos renders a NavHost with the list, the detail and a bare gold
 * destination, then waits for a known course. Both tests save auth, and the plan where needed, on
 * the shared profile before calling it.
 */
package com.example.falalapp

import androidx.compose.material3.Text
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.example.falalapp.model.Tarjeta
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.theme.FalalaTheme
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class CursosTest {
    private val host = ComposeHost()
    @get:Rule val rules = host.rules
    private val c = host.compose

    /**
     * One profile on the application context is used both by the screens and by the test's saves.
     */
    private val user = UserProfile(ApplicationProvider.getApplicationContext())

    private fun abrirCursos() {
        c.setContent { FalalaTheme { val nav = rememberNavController()
            NavHost(nav, "cursos") {
                composable("cursos") { cursosContent(user, nav) }
                composable("curso/{json}") { cursoContent(user, nav) }
                composable("gold") { Text("GOLD") }
            } } }
        c.waitUntil(5000) { c.onAllNodesWithText("Disciplina positiva").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun visible(t: String) = c.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun listaFiltraPorCategoriaYAbreElCurso() {
        // A free account sees Gold courses labelled as available with Premium.
        user.saveUserAuth(TestBackend.server.issueToken("u1", System.currentTimeMillis() / 1000 + 3600), "u1", "Ana", "ana@falala.test", "free")
        abrirCursos()
        c.onNodeWithText("Disponible con Premium").assertExists()
        c.onNodeWithText("Salud").performClick()
        // Salud must hide Disciplina positiva and keep Primeros auxilios para bebés, so the wait
        // checks both.
        c.waitUntil(5000) { !visible("Disciplina positiva") && visible("Primeros auxilios para bebés") }
        c.onNodeWithText("Primeros auxilios para bebés").performClick()
        // the detail reads the course JSON from the route: its chapters are listed
        c.waitUntil(5000) { visible("Atragantamiento") }
        c.onNodeWithText("Fiebre").assertExists()
    }

    @Test
    fun planGoldDesbloqueaLosCursosGold() {
        // a new account pays Gold with Nequi, the backend approves it and the plan comes from getMe, as on GoldScreen
        val api = ApiClient.get()
        // The nanoTime suffix gives each run a new email, so registration does not clash with
        // accounts from earlier runs.
        val email = "gold${System.nanoTime()}@falala.test"
        val cuenta = api.registroUsuario(mapOf("nombre" to "Gala", "email" to email, "password" to "secreto1")).execute().body()!!
        val bearer = "Bearer " + cuenta.token
        // The request returns a messageId, which the test backend then approves as a confirmed
        // Nequi payment.
        val pago = api.crearPagoNequiGold(bearer, Tarjeta.NequiPagoGoldRequest(19900, "3001234567")).execute().body()!!
        assertTrue(TestBackend.server.approveNequiPayment(pago.messageId))
        // The plan is saved as free first and only replaced by what getMe returns after the
        // approval.
        user.saveUserAuth(cuenta.token, cuenta.usuario.id, "Gala", email, "free")
        user.saveUserPlan(api.getMe(bearer).execute().body()!!.plan)
        abrirCursos()
        // Premium now shows and no course carries the Disponible con Premium label.
        c.onNodeWithText("Premium").assertExists()
        c.onNodeWithText("Disponible con Premium").assertDoesNotExist()
    }
}
