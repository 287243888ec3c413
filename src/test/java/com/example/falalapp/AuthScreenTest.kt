package com.example.falalapp

import androidx.compose.material3.Text
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.example.falalapp.stubs.GoogleSignInStandIn
import com.example.falalapp.stubs.ShadowFirebaseMessaging
import com.example.falalapp.ui.theme.FalalaTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthScreenTest {
    private val host = ComposeHost()
    @get:Rule val rules = host.rules
    private val server = TestBackend.server
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val user = UserProfile(ctx)
    private lateinit var nav: NavHostController

    @Before
    fun showAuth() {
        host.compose.setContent {
            FalalaTheme {
                nav = rememberNavController()
                NavHost(nav, "auth") {
                    composable("auth") { authContent(user, nav) }
                    composable("profile") { Text("PERFIL") }
                }
            }
        }
    }

    private fun shown(text: String) = host.compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = host.compose.waitUntil(5000) { shown(text) }
    // The screen scrolls; what lies below the window is scrolled to before a touch.
    private fun type(field: String, value: String) = host.compose.onNodeWithText(field).performScrollTo().performTextInput(value)
    private fun click(text: String) = host.compose.onNodeWithText(text).performScrollTo().performClick()

    /** Reaching Profile with Auth gone from the back stack, and the device's push token on the server. */
    private fun signedInUserId(): String {
        waitFor("PERFIL")
        assertNull(nav.previousBackStackEntry)
        val id = user.userId
        host.compose.waitUntil(5000) { ShadowFirebaseMessaging.token in server.fcmTokens(id) }
        return id
    }

    @Test
    fun emailLoginReachesProfileAndRegistersPushToken() {
        click("Usar correo electrónico")
        type("Correo electrónico", "ana@falala.test")
        type("Contraseña", "falala123")
        click("Entrar")
        assertEquals("u1", signedInUserId())
    }

    @Test
    fun emptyFieldAndWrongPasswordShowTheirMessages() {
        click("Usar correo electrónico")
        type("Correo electrónico", "ana@falala.test")
        click("Entrar")
        waitFor("Completa todos los campos")
        type("Contraseña", "otra-clave")
        click("Entrar")
        waitFor("Credenciales incorrectas")
        assertFalse(user.isLoggedIn)
    }

    @Test
    fun registrationSignsIn() {
        click("Usar correo electrónico")
        click("Crear cuenta")
        type("Nombre", "Beto")
        type("Correo electrónico", "beto@falala.test")
        type("Contraseña", "clave123")
        type("Confirmar contraseña", "clave123")
        click("Registrarme")
        val id = signedInUserId()
        assertEquals(server.userByEmail("beto@falala.test")["id"], id)
    }

    @Test
    fun googleLoginThroughTheStandIn() {
        GoogleSignInStandIn.account = GoogleSignInStandIn.Account("caro@gmail.com", "Carolina", "https://fotos.test/caro.jpg")
        click("Continuar con Google")
        val id = signedInUserId()
        assertEquals(server.userByEmail("caro@gmail.com")["id"], id)
        assertEquals("https://fotos.test/caro.jpg", user.userPhoto)
    }

    @Test
    fun googleWithoutAccountShowsTheError() {
        GoogleSignInStandIn.account = null
        click("Continuar con Google")
        host.compose.waitUntil(5000) {
            host.compose.onAllNodesWithText("Error Google:", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        assertFalse(user.isLoggedIn)
    }
}
