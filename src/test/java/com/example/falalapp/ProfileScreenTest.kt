/*
 * Hosts ProfileScreen alone, with each navigation callback appending a tag to nav, so a test
 * checks where a tap leads by reading that list. Two kinds of account are used. u1, with a token
 * from the test backend, owns place 1 and sees its balance and cards. A fresh account from
 * cuentaNueva has no cards and sees the promo banner, events and alliances. abrir clears AppCache
 * before storing the auth, so data loaded by an earlier test does not show. fila and verHasta wait
 * for the loading list to settle before scrolling and tapping.
 */
package com.example.falalapp

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.screen.ProfileScreen
import com.example.falalapp.ui.screen.compactN
import com.example.falalapp.ui.theme.FalalaTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ProfileScreen itself, with its navigation callbacks recorded. */
@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    private val host = ComposeHost()
    @get:Rule val rules = host.rules
    private val server = TestBackend.server
    private val api = ApiClient.get()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * JUnit builds a new instance for each test, so the list starts empty in every test.
     */
    private val nav = mutableListOf<String>()

    /** A fresh account (no cards): its id and bearer. */
    private fun cuentaNueva(): Pair<String, String> {
        val r = api.registroUsuario(mapOf("nombre" to "Luis Pérez", "email" to "luis${System.nanoTime()}@falala.test",
            "password" to "secreto1")).execute().body()!!
        // The bearer keeps its "Bearer " prefix; abrir strips it before saving the raw token.
        return r.usuario.id to "Bearer ${r.token}"
    }

    private fun abrir(userId: String, bearer: String, nombre: String) {
        AppCache.clear(ctx)
        val user = UserProfile(ctx)
        user.saveUserAuth(bearer.removePrefix("Bearer "), userId, nombre, "$userId@falala.test", "free")
        host.compose.setContent {
            FalalaTheme {
                // The chat callback takes five arguments; only the id is recorded.
                ProfileScreen(user, { nav += "back" }, { nav += "tarjetas:$it" }, { nav += "crear" }, { nav += "metricas" },
                    { id, _, _, _, _ -> nav += "chat:$id" }, { nav += "favoritos" }, { nav += "cursos" }, { nav += "foro" },
                    { nav += "gold" }, { nav += "facturas" }, { nav += "nequi" }, { nav += "transferencias" },
                    { nav += "lugar:$it" }, { nav += "logout" }, { nav += "mensajes" }, { nav += "comunidades" })
            }
        }
    }

    private fun ana(): String = "Bearer " + server.issueToken("u1", System.currentTimeMillis() / 1000 + 3600)

    private fun esperar(texto: String) =
        host.compose.waitUntil(5000) { host.compose.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty() }

    private val alianza = "20% en la Granja Los Pollitos"

    /** Scrolls the profile's list to a node that [matcher] finds, waiting for it to load. */
    private fun verHasta(matcher: SemanticsMatcher) = host.compose.waitUntil(5000) {
        // Indexing [0] throws until a scrollable list exists, and the scroll throws until a match
        // exists; runCatching turns both into false so waitUntil retries for up to 5 s.
        runCatching { host.compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(matcher) }.isSuccess
    }

    /**
     * A row of the profile's list of an account without cards, scrolled into view once what the
     * screen loads has arrived: the promo banner above the rows, the events above the alliances,
     * and the alliances. Until then a row can move between the scroll and the tap.
     */
    private fun fila(texto: String): SemanticsNodeInteraction {
        listOf(hasContentDescription("Banner promocional"), hasText("Eventos destacados"), hasText(alianza)).forEach(::verHasta)
        verHasta(hasText(texto))
        return host.compose.onNodeWithText(texto)
    }

    @Test
    fun cuentaEmpresaVeSuSaldoYSusTarjetas() {
        abrir("u1", ana(), "Ana Dueña")
        esperar("Granja Los Pollitos")
        // The balance is read from the server, not fixed, so a recharge made by another test does
        // not break the check.
        val saldo = (server.lugar(1)["saldo_pauta"] as Number).toLong()
        // "AD" is the initials of "Ana Dueña".
        host.compose.onNodeWithText("AD").assertExists()
        host.compose.onNodeWithText("Mi saldo").assertExists()
        // "%,d" groups thousands in the default locale, and commas become dots: under US settings
        // 1234567 gives "1,234,567" and then "$1.234.567".
        host.compose.onNodeWithText("$" + "%,d".format(saldo).replace(',', '.')).assertExists()
        // The owner of place 1 gets no promo banner.
        host.compose.onNodeWithContentDescription("Banner promocional").assertDoesNotExist()
        host.compose.onAllNodesWithText("Granja Los Pollitos")[0].performClick()
        assertEquals("tarjetas:1", nav.last())
    }

    @Test
    fun cuentaSinTarjetasVeElBannerYNoElSaldo() {
        val (id, bearer) = cuentaNueva()
        abrir(id, bearer, "Luis Pérez")
        host.compose.waitUntil(5000) {
            host.compose.onAllNodesWithContentDescription("Banner promocional").fetchSemanticsNodes().isNotEmpty()
        }
        host.compose.onNodeWithText("LP").assertExists()
        host.compose.onNodeWithText("Mi saldo").assertDoesNotExist()
    }

    @Test
    fun filtroDeOrigenSeparaOrganicoDePauta() {
        val bearer = ana()
        // one feed impression with the card's ad on and one with it off, in either order
        api.getFeed(null, null, null, null).execute()
        api.togglePauta(bearer, "1").execute()
        try {
            api.getFeed(null, null, null, null).execute()
        } finally {
            // In finally, so place 1's pauta flag is restored for later tests even if the second
            // request fails.
            api.togglePauta(bearer, "1").execute()
        }
        val t = api.getMetricasResumen(bearer, 90).execute().body()!!.totales
        // Strictly between 1 and the total: at least one impression was paid and at least one was
        // organic.
        assertTrue(t.impresiones_pago in 1 until t.impresiones)
        abrir("u1", bearer, "Ana Dueña")
        host.compose.onNodeWithText("Métricas").performClick()
        // The bar's label uses the compactN form of the number, so the expected text is built the
        // same way; the node must match both texts.
        fun barra(n: Int) = host.compose.waitUntil(5000) {
            host.compose.onAllNodes(hasText("Impresiones").and(hasText(compactN(n)))).fetchSemanticsNodes().isNotEmpty()
        }
        barra(t.impresiones)
        host.compose.onNodeWithText("Pauta").performClick()
        barra(t.impresiones_pago)
        host.compose.onNodeWithText("Orgánico").performClick()
        // Organic impressions are the total minus the paid ones.
        barra(t.impresiones - t.impresiones_pago)
    }

    @Test
    fun canjeDeAlianzaMuestraElQr() {
        val (id, bearer) = cuentaNueva()
        abrir(id, bearer, "Luis Pérez")
        fila(alianza).performClick()
        esperar("Generar código de canje")
        host.compose.onNodeWithText("Generar código de canje").performScrollTo().performClick()
        esperar("Tu código de canje")
        // The server's last recorded canje is the one just generated; it must belong to the new
        // account, and its code must be on screen.
        val canje = server.recorded("canje").last()
        assertEquals(id, canje["usuarioId"])
        host.compose.onNodeWithText(canje["codigo"] as String).assertExists()
    }

    @Test
    fun cadaAccesoLlevaASuDestino() {
        val (id, bearer) = cuentaNueva()
        // Makes place 2 a favourite so the Favoritos tab has a place to open.
        api.toggleFavorito(bearer, 2).execute()
        abrir(id, bearer, "Luis Pérez")
        fila("Mensajes").performClick()
        fila("Comunidades").performClick()
        // Exactly these two tags: each row tap called only its own callback.
        assertEquals(listOf("mensajes", "comunidades"), nav)
        host.compose.onNodeWithText("Favoritos").performClick()
        esperar("Museo Interactivo Chiquitines")
        host.compose.onNodeWithText("Museo Interactivo Chiquitines").performClick()
        // The place callback receives the place as JSON, which must carry its slug.
        assertTrue(nav.last().startsWith("lugar:{") && "\"slug\":\"museo-interactivo-chiquitines\"" in nav.last())
    }
}
