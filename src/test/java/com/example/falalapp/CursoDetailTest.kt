/*
 * Drives the course list and a course's detail inside a local NavHost, signed in as the free user
 * u1. It checks what the detail reports to the backend and where a locked Gold course leads.
 * abrirCurso renders the graph, waits for a title and taps it. vistas filters the backend's
 * recorded curso-vista requests to one course and u1, so counts are measured relative to what
 * earlier tests left.
 */
package com.example.falalapp

import androidx.compose.material3.Text
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.example.falalapp.ui.theme.FalalaTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class CursoDetailTest {
    private val host = ComposeHost()
    @get:Rule val rules = host.rules
    private val c = host.compose
    private lateinit var nav: NavHostController

    private fun abrirCurso(titulo: String) {
        val user = UserProfile(ApplicationProvider.getApplicationContext())
        // The token is issued by the test backend for u1 and expires one hour from now, in epoch
        // seconds.
        user.saveUserAuth(TestBackend.server.issueToken("u1", System.currentTimeMillis() / 1000 + 3600), "u1", "Ana", "ana@falala.test", "free")
        // nav is assigned during composition, so it can only be used after setContent has composed
        // the host.
        c.setContent { FalalaTheme { nav = rememberNavController()
            NavHost(nav, "cursos") {
                composable("cursos") { cursosContent(user, nav) }
                composable("curso/{json}") { cursoContent(user, nav) }
                composable("gold") { Text("GOLD") }
            } } }
        c.waitUntil(5000) { c.onAllNodesWithText(titulo).fetchSemanticsNodes().isNotEmpty() }
        c.onNodeWithText(titulo).performClick()
    }

    private fun vistas(cursoId: Int) = TestBackend.server.recorded("curso-vista")
        .filter { (it["cursoId"] as Number).toInt() == cursoId && it["userKey"] == "u1" }

    @Test
    fun elProgresoSeReportaAlCerrarElReproductor() {
        // The baseline makes the expected counts independent of earlier views of course 1.
        val antes = vistas(1).size
        abrirCurso("Primeros auxilios para bebés")
        c.waitUntil(5000) { c.onAllNodesWithText("Fiebre").fetchSemanticsNodes().isNotEmpty() }
        // picking another chapter closes the first chapter's player
        c.onNodeWithText("Fiebre").performClick()
        c.waitUntil(5000) { vistas(1).size == antes + 1 }
        // Leaving the detail closes Fiebre's player, which sends the second report.
        c.runOnUiThread { nav.popBackStack() }
        c.waitUntil(5000) { vistas(1).size == antes + 2 }
        // The last report, from closing Fiebre's player, carries progress 0.
        assertEquals(0, (vistas(1).last()["progreso"] as Number).toInt())
    }

    @Test
    fun cursoGoldBloqueadoLlevaAGold() {
        abrirCurso("Disciplina positiva")
        c.waitUntil(5000) { c.onAllNodesWithText("Contenido Gold").fetchSemanticsNodes().isNotEmpty() }
        // On a free account the Gold lock navigates to the gold route, whose destination here is
        // only a GOLD text.
        c.onNodeWithText("Contenido Gold").performClick()
        c.waitUntil(5000) { c.onAllNodesWithText("GOLD").fetchSemanticsNodes().isNotEmpty() }
    }
}
