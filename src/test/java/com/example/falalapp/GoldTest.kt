/*
 * Drives the Gold offer, the Nequi payments list, the invoices list and the card-transfer screens
 * under Robolectric, each test composing one screen inside FalalaTheme and a one-route NavHost and
 * then checking both the UI and the records kept by TestBackend's server. Accounts are either
 * registered through ApiClient (nuevaCuenta) or given a server-issued token for a seeded user
 * (receptor). entrar then stores that session in the UserProfile handed to each screen, so it must
 * run before abrir. Server state is changed behind the UI (approving or rejecting a payment) and
 * the compose main clock is advanced so the screen's polling notices it. esperarTexto waits on
 * visible text and esperar on conditions outside the UI.
 */
package com.example.falalapp

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.example.falalapp.model.Tarjeta
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.screen.TransferenciaNotifSheet
import com.example.falalapp.ui.theme.FalalaTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Gold purchase, Nequi payments, invoices and card transfers, against TestBackend. */
@RunWith(RobolectricTestRunner::class)
class GoldTest {
    private val host = ComposeHost()
    /**
     * host.rules is exposed through a getter-annotated property so JUnit applies it; host.compose
     * is driven only inside the tests it wraps.
     */
    @get:Rule val rules = host.rules

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val user = UserProfile(ctx)
    /**
     * The backend is shared by every test, so its seeded users and transfers are relied on by id
     * below, and records are always filtered to the test's own account.
     */
    private val server = TestBackend.server
    private val api = ApiClient.get()

    private class Cuenta(val id: String, val email: String, val bearer: String)

    private fun nuevaCuenta(nombre: String): Cuenta {
        // nanoTime makes each run register a new email, so repeated registrations on the shared
        // backend do not clash and every test starts from an account with no payments or fiscal
        // data.
        val email = "${nombre.lowercase()}${System.nanoTime()}@falala.test"
        // body()!! turns a failed registration into an immediate NullPointerException instead of a
        // later confusing assertion.
        val r = api.registroUsuario(mapOf("nombre" to nombre, "email" to email, "password" to "secreto1")).execute().body()!!
        // The token is kept with its "Bearer " prefix so it can be passed straight to ApiClient
        // calls; entrar strips it again for the profile.
        return Cuenta(r.usuario.id, email, "Bearer " + r.token)
    }

    /**
     * Every session is saved as role "Cliente" with plan "free", so the Gold tests can detect the
     * switch to "gold".
     */
    private fun entrar(c: Cuenta) = user.saveUserAuth(c.bearer.removePrefix("Bearer "), c.id, "Cliente", c.email, "free")

    /**
     * The server's Nequi record list holds payments from all tests, so only those whose userId
     * matches this account are kept.
     */
    private fun pagosDe(c: Cuenta) = server.nequiPayments().filter { it["userId"] == c.id }

    /**
     * Creates a 19900 payment directly through the API and returns its messageId, the key later
     * used to approve or reject it on the server.
     */
    private fun pagoGold(c: Cuenta): String =
        api.crearPagoNequiGold(c.bearer, Tarjeta.NequiPagoGoldRequest(19900, "3001234567")).execute().body()!!.messageId

    /** A recipient of the seed's pending transfers of Dora's cards. */
    private fun receptor(id: String, nombre: String) =
        Cuenta(id, "$nombre@falala.test", "Bearer " + server.issueToken(id, System.currentTimeMillis() / 1000 + 3600))

    /**
     * single throws unless exactly one received transfer has this id, so a missing or duplicated
     * transfer fails the test here.
     */
    private fun estadoTransferencia(a: Cuenta, id: String): String? =
        api.getTransferenciasRecibidas(a.bearer).execute().body()!!.single { it.id == id }.estado

    /**
     * The route is the NavHost's only destination, so the screen gets a real NavHostController and
     * runs inside the AnimatedContentScope that composable requires.
     */
    private fun abrir(route: String, content: @androidx.compose.runtime.Composable androidx.compose.animation.AnimatedContentScope.(androidx.navigation.NavHostController) -> Unit) =
        host.compose.setContent {
            FalalaTheme {
                val nav = rememberNavController()
                NavHost(nav, route) { composable(route) { content(nav) } }
            }
        }

    /**
     * Matches by substring and throws a timeout after ms (5000 by default) if no node ever shows
     * the text.
     */
    private fun esperarTexto(t: String, ms: Long = 5000) =
        host.compose.waitUntil(ms) { host.compose.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** A condition on state outside the UI: the looper is idled (Retrofit's callbacks) while waiting. */
    private fun esperar(cond: () -> Boolean) = host.compose.waitUntil(5000) { host.compose.waitForIdle(); cond() }

    /** The offer sits below the benefits: scrolled to, then pressed. */
    private fun hacermeGold() {
        esperarTexto("Todo lo que incluye Gold")
        // Assumes exactly one scrollable node on the offer; onNode fails if there are none or
        // several.
        host.compose.onNode(hasScrollAction()).performScrollToNode(hasText("Hacerme Gold", substring = true))
        host.compose.onNodeWithText("Hacerme Gold", substring = true).performClick()
    }

    /**
     * Picks the button inside the confirmation dialog, since the list behind it shows a button
     * with the same text.
     */
    private fun enDialogo(t: String) = host.compose.onNode(hasText(t) and hasClickAction() and hasAnyAncestor(isDialog()))

    /**
     * A new account with no fiscal data: paying must first ask for them, the payment stays
     * pending, and only the server's approval turns the plan to "gold".
     */
    @Test
    fun goldAsksFiscalDataPaysWithNequiAndOnlyAnApprovedPaymentMakesTheUserGold() {
        val c = nuevaCuenta("Gina")
        entrar(c)
        abrir("gold") { goldContent(user, it) }
        hacermeGold()
        // The phone field is the only text field on the offer; this number has 10 digits and
        // starts with 3, which the format check in goldRejectsAWrongNequiNumber demands.
        host.compose.onNode(hasSetTextAction()).performTextInput("3001234567")
        host.compose.onNodeWithText("Pagar con Nequi").performClick()

        // no fiscal data yet: they are asked for, saved, and the payment starts
        esperarTexto("Datos para tu factura")
        host.compose.onNode(hasSetTextAction() and hasText("Cédula o NIT")).performTextInput("1020304050")
        host.compose.onNode(hasSetTextAction() and hasText("Nombre o razón social")).performTextInput("Gina Pérez")
        host.compose.onNode(hasSetTextAction() and hasText("Correo para la factura")).performTextInput(c.email)
        host.compose.onNodeWithText("Guardar y pagar").performClick()
        esperarTexto("Aprueba el pago en Nequi")
        // single() also proves that saving the fiscal data and then paying created exactly one
        // payment.
        val pago = pagosDe(c).single()
        assertEquals("pendiente", pago["estado"])
        // The phone typed for the payment is also stored in the profile.
        assertEquals("3001234567", user.nequiPhone)

        // the stand-in leaves it unpaid: polling keeps waiting and the plan stays free
        host.compose.mainClock.advanceTimeBy(7_000)
        host.compose.waitForIdle()
        host.compose.onNodeWithText("Aprueba el pago en Nequi").assertExists()
        assertEquals("free", user.userPlan)

        // Approval is looked up by message_id and returns true only when the server finds that
        // payment.
        assertTrue(server.approveNequiPayment(pago["message_id"].toString()))
        // Moving the clock on gives the screen's next poll the chance to read the approved state.
        host.compose.mainClock.advanceTimeBy(3_500)
        esperarTexto("¡Bienvenido a Gold!")
        // The profile's plan is updated outside the composition, so this waits with the looper
        // idled rather than on text.
        esperar { user.userPlan == "gold" }
        esperarTexto("Tienes acceso a todos los beneficios Gold")
    }

    /**
     * Fiscal data saved beforehand through the API: the form is skipped and paying starts at once;
     * a rejected payment leads back to the offer with the plan still "free".
     */
    @Test
    fun goldWithFiscalDataPaysAtOnceAndARejectedPaymentKeepsTheOffer() {
        val c = nuevaCuenta("Lina")
        // The response is not checked; a failed save would surface when the fiscal-data form
        // appears below.
        api.guardarDatosFiscales(c.bearer, mapOf("numeroDocumento" to "52123", "nombre" to "Lina", "email" to c.email)).execute()
        entrar(c)
        abrir("gold") { goldContent(user, it) }
        hacermeGold()
        host.compose.onNode(hasSetTextAction()).performTextInput("3109876543")
        host.compose.onNodeWithText("Pagar con Nequi").performClick()
        esperarTexto("Aprueba el pago en Nequi")
        host.compose.onNodeWithText("Datos para tu factura").assertDoesNotExist()

        // The account's only payment is rejected on the server by its message_id.
        assertTrue(server.rejectNequiPayment(pagosDe(c).single()["message_id"].toString(), null))
        host.compose.mainClock.advanceTimeBy(3_500)
        esperarTexto("El pago no se completó")
        // Dismissing the failure message returns to the offer, which must show its button again.
        host.compose.onNodeWithText("Entendido").performClick()
        esperarTexto("Hacerme Gold")
        assertEquals("free", user.userPlan)
    }

    /**
     * A number starting with 2 is refused before anything else: an error text, no fiscal-data form
     * and no payment on the server.
     */
    @Test
    fun goldRejectsAWrongNequiNumber() {
        val c = nuevaCuenta("Rita")
        entrar(c)
        abrir("gold") { goldContent(user, it) }
        hacermeGold()
        host.compose.onNode(hasSetTextAction()).performTextInput("2001234567")
        host.compose.onNodeWithText("Pagar con Nequi").performClick()
        esperarTexto("Celular Nequi inválido (10 dígitos, empieza en 3)")
        host.compose.onNodeWithText("Datos para tu factura").assertDoesNotExist()
        assertTrue(pagosDe(c).isEmpty())
    }

    /**
     * Two payments are created through the API and one is approved, so the list holds one pending
     * and one approved payment, each offering its own action.
     */
    @Test
    fun nequiPaymentsCancelsAPendingOneAndReversesAnApprovedOne() {
        val c = nuevaCuenta("Paula")
        val aprobado = pagoGold(c)
        val pendiente = pagoGold(c)
        server.approveNequiPayment(aprobado)
        entrar(c)
        abrir("pagos-nequi") { pagosNequiContent(user, it) }
        esperarTexto("Aprobado")

        // The first press opens a confirmation dialog, and only the dialog's button performs the
        // cancellation.
        host.compose.onNodeWithText("Cancelar push").performClick()
        enDialogo("Cancelar push").performClick()
        esperarTexto("Cancelado")
        assertEquals("cancelado", pagosDe(c).single { it["message_id"] == pendiente }["estado"])

        host.compose.onNodeWithText("Reversar pago").performClick()
        enDialogo("Reversar pago").performClick()
        esperarTexto("Reversado")
        assertEquals("reversado", pagosDe(c).single { it["message_id"] == aprobado }["estado"])
        // Reversing the approved payment also takes the account back to "free" on the server,
        // checked through getMe.
        assertEquals("free", api.getMe(c.bearer).execute().body()!!.plan)
        // After the reversal no payment offers a reversal any more.
        host.compose.onAllNodesWithText("Reversar pago").assertCountEquals(0)
    }

    /**
     * Fiscal data plus an approved Gold payment make the server issue an invoice, which is listed
     * as issued and whose PDF is opened with an ACTION_VIEW intent.
     */
    @Test
    fun invoicesListTheIssuedInvoiceAndOpenItsPdf() {
        val c = nuevaCuenta("Fabio")
        api.guardarDatosFiscales(c.bearer, mapOf("numeroDocumento" to "900123", "nombre" to "Fabio SAS", "email" to c.email)).execute()
        server.approveNequiPayment(pagoGold(c))
        entrar(c)
        abrir("facturas") { facturasContent(user, it) }
        esperarTexto("Suscripción Falalá Gold")
        host.compose.onNodeWithText("Emitida").assertExists()

        host.compose.onNodeWithText("Ver factura PDF").performClick()
        // Robolectric records started activities instead of launching them, and
        // nextStartedActivity pops the next one recorded.
        val intent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The invoice number in the PDF path must be digits only.
        assertTrue(intent.dataString!!.matches(Regex("https://facturas\\.falala\\.example/FAL-\\d+\\.pdf")))
    }

    /**
     * Seeded user u4 has two pending transfers, tr1 and tr2; accepting one must clear the cards
     * cache and hand the card over, and rejecting the other must empty the list.
     */
    @Test
    fun transfersAcceptOneRefreshingTheCardsCacheAndRejectTheOther() {
        // The token is issued by the server for the seeded user and expires one hour after now
        // (seconds).
        val a = receptor("u4", "aldo")
        val (t1, t2) = "tr1" to "tr2"
        // The cache starts as an empty list, not null, so the assertNull below shows that
        // accepting cleared it.
        AppCache.putTarjetas(emptyList(), ctx)
        entrar(a)
        abrir("transferencias") { transferenciasContent(user, it) }
        esperarTexto("Panadería Dora")

        // Presses the first "Aceptar"; the check on t1 below relies on that being tr1's button.
        host.compose.onAllNodesWithText("Aceptar")[0].performClick()
        esperarTexto("\"Café Dora\" ahora es tuya")
        assertNull(AppCache.tarjetas)
        assertEquals("aceptada", estadoTransferencia(a, t1))
        // After acceptance the recipient owns exactly that one card on the server.
        assertEquals(listOf("Café Dora"), api.getMisTarjetas(a.bearer).execute().body()!!.map { it.nombre })

        // onNodeWithText fails unless exactly one "Rechazar" remains, so only tr2 is left.
        host.compose.onNodeWithText("Rechazar").performClick()
        esperarTexto("Sin transferencias pendientes")
        assertEquals("rechazada", estadoTransferencia(a, t2))
    }

    /**
     * The notification sheet for seeded user u5's transfers tr3 and tr4 is composed directly:
     * "Luego" only closes it, "Rechazar" rejects, "Aceptar" accepts and "Ver transferencias"
     * reports back through onAccepted.
     */
    @Test
    fun transferSheetLaterKeepsItPendingRejectsOrAcceptsAndLeadsToTheList() {
        val a = receptor("u5", "tomas")
        val (t1, t2) = "tr3" to "tr4"
        entrar(a)
        // abierta is Compose state, so changing it recomposes and shows or hides the sheet; vista
        // is a plain flag set only by onAccepted.
        var abierta by mutableStateOf<String?>(t1)
        var vista = false
        host.compose.setContent {
            FalalaTheme {
                // Background text keeps the composition non-empty while no sheet is open.
                Text("FONDO")
                abierta?.let { id ->
                    TransferenciaNotifSheet(id, "Nueva transferencia", "Dora te transfiere su tarjeta", user,
                        onDismiss = { abierta = null }, onAccepted = { abierta = null; vista = true })
                }
            }
        }
        esperarTexto("Dora te transfiere su tarjeta")
        host.compose.onNodeWithText("Luego").performClick()
        esperar { abierta == null }
        // Closing with "Luego" leaves the transfer pending on the server.
        assertEquals("pendiente", estadoTransferencia(a, t1))

        // runOnIdle changes the state once the UI is idle, reopening the sheet for the second
        // transfer.
        host.compose.runOnIdle { abierta = t2 }
        esperarTexto("Rechazar")
        host.compose.onNodeWithText("Rechazar").performClick()
        esperar { abierta == null }
        assertEquals("rechazada", estadoTransferencia(a, t2))

        // tr3 is still pending after "Luego", so it can be reopened and accepted.
        host.compose.runOnIdle { abierta = t1 }
        esperarTexto("Aceptar")
        host.compose.onNodeWithText("Aceptar").performClick()
        // After accepting, the sheet stays open with a success message instead of calling
        // onAccepted at once.
        esperarTexto("¡Transferencia aceptada!")
        assertEquals("aceptada", estadoTransferencia(a, t1))
        host.compose.onNodeWithText("Ver transferencias").performClick()
        // vista only becomes true through onAccepted, so this shows that "Ver transferencias" is
        // the button that calls it.
        esperar { vista }
    }
}
