/*
 * Drives the two metrics screens in Robolectric. Each test signs a user in with a token from the
 * shared test backend, hosts both metrics routes in a NavHost that starts at the chosen route, and
 * waits for texts to appear. The first test goes from the dashboard's 90-day period to the
 * product-metrics link and expects user u1 to be refused. The second opens product metrics
 * directly as u2 and expects the daily-active-users chart.
 */
package com.example.falalapp

import androidx.compose.material3.Text
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.example.falalapp.ui.theme.FalalaTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MetricasTest {
    private val host = ComposeHost()
    @get:Rule val rules = host.rules
    private val server = TestBackend.server
    private val user = UserProfile(ApplicationProvider.getApplicationContext())

    /**
     * Counts matches instead of asserting a single node, so it returns false rather than throwing
     * while data loads or when a text appears twice; the waitUntil calls poll it.
     */
    private fun visible(text: String) = host.compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun abrir(userId: String, start: String) {
        // The token's exp is one hour past now, in epoch seconds, so the screens' requests are
        // accepted for the whole test.
        user.saveUserAuth(server.issueToken(userId, System.currentTimeMillis() / 1000 + 3600), userId, "Ana", "x@falala.test", "free")
        host.compose.setContent {
            FalalaTheme {
                val nav = rememberNavController()
                NavHost(nav, start) {
                    composable("metricas") { metricasContent(user, nav) }
                    composable("metricas-producto") { metricasProductoContent(user, nav) }
                }
            }
        }
    }

    @Test
    fun dashboardShowsTheRoasHeroPerPeriodAndLeadsToProductMetrics() {
        abrir("u1", "metricas")
        host.compose.waitUntil(5000) { visible("Retorno de tu inversión") && visible("Invertido") }
        host.compose.onNodeWithText("90 días").performClick()
        host.compose.waitUntil(5000) { visible("Retorno de tu inversión") }
        // The link lies below the visible part of the screen, so the scrollable container brings
        // it into composition before the click.
        host.compose.onNode(hasScrollAction()).performScrollToNode(hasText("Métricas de producto"))
        host.compose.onNodeWithText("Métricas de producto").performClick()
        // u1 is no administrator: the product screen opens and refuses her
        host.compose.waitUntil(5000) { visible("Acceso solo para administradores") }
    }

    @Test
    fun productMetricsForAnAdministrator() {
        abrir("u2", "metricas-producto")
        host.compose.waitUntil(5000) { visible("Usuarios activos / día (DAU)") && visible("Activos (hoy)") }
    }
}
