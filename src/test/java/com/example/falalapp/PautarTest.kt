/*
 * Tests the ad ("pauta") screen for place 1 as user u1, and checks each UI action against the
 * backend's record in server.lugar(1). abrirPautar signs in and starts at a placeholder "tarjetas"
 * route that navigates straight to pautar/1/…. It then waits until the place name and balance show
 * and the loading indicator is gone. Every test begins with it. The tests cover the on/off switch,
 * a Nequi recharge that credits only after approval, the daily cap, and the 14-day chart.
 */
package com.example.falalapp

import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.semantics.ProgressBarRangeInfo.Companion.Indeterminate
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.theme.FalalaTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PautarTest {
    private val host = ComposeHost()
    @get:Rule val rules = host.rules
    private val server = TestBackend.server
    private val user = UserProfile(ApplicationProvider.getApplicationContext())

    private fun lugar1(k: String) = server.lugar(1)[k]
    /**
     * saldo_pauta may arrive as any Number subtype, so it is widened to Double before comparing.
     */
    private fun saldo() = (lugar1("saldo_pauta") as Number).toDouble()
    /**
     * Groups thousands and drops decimals in the JVM's default locale, for example 15000.0 gives
     * "15,000" under US settings, matching how the screen formats amounts.
     */
    private fun peso(v: Double) = "%,.0f".format(v)
    private fun visible(text: String, substring: Boolean = false) =
        host.compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    private fun abrirPautar() {
        user.saveUserAuth(server.issueToken("u1", System.currentTimeMillis() / 1000 + 3600), "u1", "Ana", "ana@falala.test", "free")
        host.compose.setContent {
            FalalaTheme {
                val nav = rememberNavController()
                NavHost(nav, "tarjetas") {
                    // Navigating from a LaunchedEffect leaves pautar on top of a back stack, as
                    // when it is opened from the cards list; the space in the name is encoded as
                    // %20 in the route.
                    composable("tarjetas") { Text("TARJETAS"); LaunchedEffect(Unit) { nav.navigate("pautar/1/Granja%20Los%20Pollitos") } }
                    composable("pautar/{id}/{nombre}") { pautarContent(user, nav) }
                }
            }
        }
        host.compose.waitUntil(5000) { visible("Granja Los Pollitos") && visible("Saldo disponible") }
        // the metrics have arrived once their loading row is gone: until then the rows below it move
        host.compose.waitUntil(5000) { host.compose.onAllNodes(hasProgressBarRangeInfo(Indeterminate)).fetchSemanticsNodes().isEmpty() }
    }

    private fun verHasta(text: String, substring: Boolean = false) =
        host.compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = substring))

    @Test
    fun switchTurnsThePautaOnAndOff() {
        abrirPautar()
        // Reads the current flag first, so the test holds whatever state an earlier test left.
        val antes = lugar1("pautado") == true
        host.compose.waitUntil(5000) { visible(if (antes) "Pauta activa" else "Pauta pausada") }
        host.compose.onNode(isToggleable()).performClick()
        host.compose.waitUntil(5000) { visible(if (antes) "Pauta pausada" else "Pauta activa") }
        // The server's flag must be the opposite of its value before the tap.
        assertEquals(!antes, lugar1("pautado"))
    }

    @Test
    fun rechargeWaitsForNequiAndThenRaisesTheBalance() {
        abrirPautar()
        host.compose.onNodeWithText("Recargar 15 mil COP", substring = true).performClick()
        // Replacement clears any number the field was prefilled with.
        host.compose.onNode(hasText("Celular Nequi")).performTextReplacement("3001234567")
        val saldoAntes = saldo()
        host.compose.onNodeWithText("Pagar con Nequi").performClick()
        host.compose.waitUntil(5000) { visible("en tu app Nequi", substring = true) }
        // The last pending recarga_pauta payment is the one this tap created; earlier tests may
        // have left others.
        val pago = server.nequiPayments().last { it["tipo"] == "recarga_pauta" && it["estado"] == "pendiente" }
        assertEquals(15000, (pago["monto"] as Number).toInt())
        // unpaid: nothing credited while Nequi has not approved
        host.compose.mainClock.advanceTimeBy(7000)
        host.compose.waitForIdle()
        // A delta of 0.0 demands an exact match.
        assertEquals(saldoAntes, saldo(), 0.0)
        assert(visible("en tu app Nequi", substring = true))

        assert(server.approveNequiPayment(pago["message_id"] as String))
        // Waits until the Nequi notice is gone and the balance is shown as "$", the formatted
        // amount and " COP"; for example 45000.0 gives "$45,000 COP" under US settings.
        host.compose.waitUntil(10000) { !visible("en tu app Nequi", substring = true) && visible("$${peso(saldo())} COP") }
        assertEquals(saldoAntes + 15000, saldo(), 0.0)
    }

    @Test
    fun dailyCapIsSaved() {
        abrirPautar()
        verHasta("Editar")
        host.compose.onNodeWithText("Editar").performClick()
        // performTextReplacement clears the current cap before typing the new one.
        host.compose.onNode(hasText("Valor en COP")).performTextReplacement("30000")
        host.compose.onNodeWithText("Guardar").performClick()
        host.compose.waitUntil(5000) { visible("$${peso(30000.0)}") && visible("al día") }
        // The cap reaches the backend as presupuesto_diario.
        assertEquals(30000.0, (lugar1("presupuesto_diario") as Number).toDouble(), 0.0)
    }

    @Test
    fun chartShowsTodaysOpens() {
        // One card view for place 1's slug is recorded before opening, so today's point in the
        // chart has data.
        ApiClient.get().postCardView(mapOf("slug" to "granja-los-pollitos")).execute()
        abrirPautar()
        verHasta("Evolución · últimos 14 días")
        host.compose.waitUntil(5000) { visible("Impresiones · total") }
    }
}
