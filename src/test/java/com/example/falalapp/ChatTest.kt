package com.example.falalapp

import android.app.NotificationManager
import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.falalapp.model.ChatConversacion
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.theme.FalalaTheme
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val host = ComposeHost()
    @get:Rule val rules = host.rules

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val user = UserProfile(ctx)
    private val api = ApiClient.get()
    private val ana = "Bearer " + TestBackend.server.issueToken("u1", System.currentTimeMillis() / 1000 + 3600)

    private class Cuenta(val id: String, val bearer: String)

    private fun nuevaCuenta(nombre: String): Cuenta {
        val email = "${nombre.lowercase()}${System.nanoTime()}@falala.test"
        val r = api.registroUsuario(mapOf("nombre" to nombre, "email" to email, "password" to "secreto1")).execute().body()!!
        return Cuenta(r.usuario.id, "Bearer " + r.token)
    }

    private fun entrar(c: Cuenta, nombre: String = "Cliente") =
        user.saveUserAuth(c.bearer.removePrefix("Bearer "), c.id, nombre, "x@falala.test", "free")

    private fun iniciar(bearer: String, lugarId: Int, texto: String): String {
        val r = api.chatIniciar(bearer, mapOf("lugarId" to lugarId, "texto" to texto, "sessionId" to "s")).execute().body()!!
        @Suppress("UNCHECKED_CAST")
        return (r["conversacion"] as Map<String, Any>)["id"].toString()
    }

    private fun conversacionesDe(bearer: String): List<ChatConversacion> = api.chatListarParent(bearer).execute().body()!!

    private fun chatHost(start: String, nav: (NavHostController) -> Unit = {}) = host.compose.setContent {
        FalalaTheme {
            val n = rememberNavController()
            nav(n)
            NavHost(n, start) {
                composable("home") { Text("INICIO") }
                composable("conversaciones") { conversacionesContent(user, n) }
                composable("chat/{lugarId}/{lugarNombre}?convId={convId}&dueno={dueno}&pn={pn}") { chatContent(user, n) }
            }
        }
    }

    private fun esperarTexto(t: String) =
        host.compose.waitUntil(5000) { host.compose.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun inboxMergesBothSidesFiltersAndOpensTheChat() {
        val duena = nuevaCuenta("Yoli")
        val lugarId = api.crearTarjeta(duena.bearer, mapOf("nombre" to "Tienda de Yoli")).execute().body()!!.id.toInt()
        iniciar(nuevaCuenta("Xavi").bearer, lugarId, "Hola Yoli")
        iniciar(duena.bearer, 1, "Hola Ana")
        entrar(duena, "Yoli")
        chatHost("conversaciones")

        esperarTexto("Tienda de Yoli")
        host.compose.onNodeWithText("Granja Los Pollitos").assertExists()
        host.compose.onNodeWithText("1 sin leer").assertExists()

        host.compose.onNode(hasSetTextAction()).performTextInput("granja")
        host.compose.waitUntil(5000) { host.compose.onAllNodes(hasText("Tienda de Yoli")).fetchSemanticsNodes().isEmpty() }
        host.compose.onNodeWithContentDescription("Limpiar").performClick()

        host.compose.onNodeWithText("Tienda de Yoli").performClick()
        esperarTexto("Hola Yoli")
        // the owner's chat is headed by the parent who wrote, under the place's name
        host.compose.onNodeWithText("Xavi").assertExists()
        host.compose.onNodeWithText("Tienda de Yoli · en línea").assertExists()
    }

    @Test
    fun directChatStartsSendsAndRefreshesWhileMarkedActive() {
        val cliente = nuevaCuenta("Lucho")
        entrar(cliente)
        lateinit var nav: NavHostController
        chatHost("home") { nav = it }
        host.compose.runOnIdle { nav.navigate("chat/1/Granja%20Los%20Pollitos?convId=&dueno=false&pn=") }
        esperarTexto("Inicia la conversación")
        assertEquals("1", AppState.activeChatLugarId)

        val campo = host.compose.onNode(hasSetTextAction())
        campo.performTextInput("Hola Ana")
        host.compose.onNodeWithContentDescription("Enviar").performClick()
        esperarTexto("Hola Ana")
        campo.performTextInput("¿Abren el sábado?")
        host.compose.onNodeWithContentDescription("Enviar").performClick()
        esperarTexto("¿Abren el sábado?")
        val conv = conversacionesDe(cliente.bearer).single()
        assertEquals("¿Abren el sábado?", conv.ultimoTexto)

        // the owner answers: a push for this place refreshes at once, otherwise the 10 s poll does
        api.chatResponder(ana, conv.id, mapOf("texto" to "Sí, de 9 a 5")).execute()
        AppState.notificarNuevoMensaje("1")
        esperarTexto("Sí, de 9 a 5")
        api.chatResponder(ana, conv.id, mapOf("texto" to "Los esperamos")).execute()
        host.compose.mainClock.advanceTimeBy(10_000)
        esperarTexto("Los esperamos")

        host.compose.onNodeWithContentDescription("Regresar").performClick()
        esperarTexto("INICIO")
        assertNull(AppState.activeChatLugarId)
    }

    @Test
    fun ownerAnswersAndArchives() {
        val cliente = nuevaCuenta("Marta")
        val convId = iniciar(cliente.bearer, 1, "¿Tienen parqueadero?")
        user.saveUserAuth(ana.removePrefix("Bearer "), "u1", "Ana", "ana@falala.test", "free")
        lateinit var nav: NavHostController
        chatHost("home") { nav = it }
        host.compose.runOnIdle { nav.navigate("chat/1/Granja%20Los%20Pollitos?convId=$convId&dueno=true&pn=Marta") }
        esperarTexto("¿Tienen parqueadero?")

        host.compose.onNode(hasSetTextAction()).performTextInput("Sí, gratis")
        host.compose.onNodeWithContentDescription("Enviar").performClick()
        esperarTexto("Sí, gratis")
        val recibidos = api.chatMensajes(cliente.bearer, convId, null).execute().body()!!["mensajes"] as List<*>
        assertEquals(mapOf("texto" to "Sí, gratis", "deDueno" to true),
            (recibidos.last() as Map<*, *>).filterKeys { it == "texto" || it == "deDueno" })

        host.compose.onNodeWithContentDescription("Opciones de la conversación").performClick()
        host.compose.onNodeWithText("Eliminar conversación").performClick()
        host.compose.onNodeWithText("Eliminar").performClick()
        esperarTexto("INICIO")
        assertTrue(api.chatListarDueno(ana).execute().body()!!.none { it.id == convId })
    }

    @Test
    fun blankIsNotSentAndServerRefusalsAreWorded() {
        user.saveUserAuth(ana.removePrefix("Bearer "), "u1", "Ana", "ana@falala.test", "free")
        lateinit var nav: NavHostController
        chatHost("home") { nav = it }
        host.compose.runOnIdle { nav.navigate("chat/1/Granja%20Los%20Pollitos?convId=&dueno=false&pn=") }
        esperarTexto("Inicia la conversación")
        val campo = host.compose.onNode(hasSetTextAction())
        campo.performTextInput("   ")
        host.compose.onNodeWithContentDescription("Enviar").performClick()
        assertEquals("   ", campo.fetchSemanticsNode().config[SemanticsProperties.EditableText].text)

        campo.performTextReplacement("Hola")
        host.compose.onNodeWithContentDescription("Enviar").performClick()
        esperarTexto("Este es tu lugar. Revisa 'Mensajes recibidos'.")
        assertEquals("Hola", campo.fetchSemanticsNode().config[SemanticsProperties.EditableText].text)

        host.compose.runOnIdle { nav.navigate("chat/2/Museo?convId=&dueno=false&pn=") }
        esperarTexto("con Museo")
        host.compose.onNode(hasSetTextAction()).performTextInput("Hola")
        host.compose.onNodeWithContentDescription("Enviar").performClick()
        esperarTexto("Este lugar aún no tiene dueño registrado.")
    }

    @Test
    fun pollerRunsWhileSignedInAndNotifiesUnread() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val cliente = nuevaCuenta("Pili")
        val convId = iniciar(cliente.bearer, 1, "Hola")
        api.chatResponder(ana, convId, mapOf("texto" to "¡Hola Pili!")).execute()
        entrar(cliente)
        FirebaseApp.initializeApp(ctx) // what FirebaseInitProvider does on a device
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        val wm = WorkManager.getInstance(ctx)

        activity.checkProfile(user)
        val info = wm.getWorkInfosForUniqueWork("mensajes_poller").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setPeriodDelayMet(info.id)
        val notif = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("mensajes_falala", notif.channelId)
        assertEquals("Tienes 1 mensaje sin leer", notif.extras.getString("android.text"))

        user.clearUserAuth()
        activity.checkProfile(user)
        assertEquals(WorkInfo.State.CANCELLED, wm.getWorkInfoById(info.id).get()!!.state)
    }
}
