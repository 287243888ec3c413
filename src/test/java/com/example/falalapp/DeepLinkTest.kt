/*
 * Builds MainActivity with notification-like intent extras, first as the launching intent and then
 * through newIntent on an activity already running. signedIn prepares startup providers, a city
 * and a u1 session before each test. Each step waits for a text that only the target screen shows.
 * In runningAppFollowsEachPush one activity takes a chain of intents, so each step starts from the
 * screen the previous one left.
 */
package com.example.falalapp

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Pushes tapped on a cold start and on a running app reach the screen their kind asks for. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class DeepLinkTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val server = TestBackend.server

    @Before
    fun signedIn() {
        startupProviders(ctx)
        val up = UserProfile(ctx)
        up.saveCiudad("Bogotá")
        up.saveUserAuth(server.issueToken("u1", System.currentTimeMillis() / 1000 + 3600), "u1", "Ana", "ana@falala.test", "free")
    }

    private fun push(vararg extras: Pair<String, Any>) = Intent(ctx, MainActivity::class.java).apply {
        // Booleans go in as booleans; every other value, ids included, is put as its string form.
        extras.forEach { (k, v) -> if (v is Boolean) putExtra(k, v) else putExtra(k, v.toString()) }
    }


    private fun start(intent: Intent): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    @Test
    fun coldStartOpensInvoices() {
        start(push("tipo" to "pago_confirmado"))
        compose.shows("Mis facturas")
    }

    @Test
    fun runningAppFollowsEachPush() {
        val app = start(Intent(ctx, MainActivity::class.java))
        app.newIntent(push("tipo" to "roi_report"))
        compose.shows("Métricas de publicidad")
        // With a place, abrirChat opens that place's private chat.
        app.newIntent(push("abrirChat" to true, "lugarId" to "1", "lugarNombre" to "Granja Los Pollitos", "conversacionId" to "c1"))
        compose.shows("Chat privado · en línea")
        compose.onNodeWithText("Granja Los Pollitos").assertExists()
        // Without lugarId the same flag opens the conversation list instead.
        app.newIntent(push("abrirChat" to true, "conversacionId" to "c1"))
        compose.shows("Buscar conversación")
        app.newIntent(push("tipo" to "invitacion_evento", "eventoSlug" to "festival-de-titeres"))
        compose.shows("Festival de Títeres en el Parque")
        // A slug that is only a space must be ignored: the activity's notifVersion stays as it
        // was.
        val version = app.get().notifVersion
        app.newIntent(push("tipo" to "invitacion_evento", "slug" to " "))
        assertEquals(version, app.get().notifVersion)
        // A place name holding % and + must reach the screen unaltered.
        app.newIntent(push("tipo" to "welcome_credit", "lugarId" to "1", "lugarNombre" to "Granja 100% + Pollitos"))
        compose.shows("Recargar 15 mil COP")
        compose.onNodeWithText("Granja 100% + Pollitos").assertExists()
        // notifTitle is shown as given, next to an Aceptar button.
        app.newIntent(push("tipo" to "transferencia", "transferenciaId" to "t9", "notifTitle" to "Te transfirieron una tarjeta"))
        compose.shows("Te transfirieron una tarjeta")
        compose.onNodeWithText("Aceptar").assertExists()
    }
}
