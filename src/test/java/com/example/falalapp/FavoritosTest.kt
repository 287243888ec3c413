/*
 * Tests the favorites screen against the backend with freshly registered accounts. registrar
 * creates an account with a unique email and returns its id and token. abrir saves that session
 * and hosts favoritosContent in a NavHost whose lugar route stores its JSON argument in
 * lugarAbierto, so the test can decode what the list passed. esperar waits up to five seconds for
 * a text.
 */
package com.example.falalapp

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.theme.FalalaTheme
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FavoritosTest {
    private val host = ComposeHost()
    @get:Rule val rules = host.rules
    private val server = TestBackend.server
    private val api = ApiClient.get()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    private fun registrar(): Pair<String, String> {
        val r = api.registroUsuario(mapOf("nombre" to "Eva", "email" to "eva${System.nanoTime()}@falala.test",
            "password" to "secreto1")).execute().body()!!
        return r.usuario.id to r.token
    }

    /**
     * Written by the lugar destination while it composes; null until a place is opened.
     */
    private var lugarAbierto: String? = null

    private fun abrir(userId: String, token: String) {
        val user = UserProfile(ctx)
        user.saveUserAuth(token, userId, "Eva", "eva@falala.test", "free")
        host.compose.setContent {
            FalalaTheme {
                val nav = rememberNavController()
                NavHost(nav, "favoritos") {
                    composable("favoritos") { favoritosContent(user, nav) }
                    composable("lugar/{json}") {
                        lugarAbierto = it.arguments?.getString("json")
                        Text("LUGAR")
                    }
                }
            }
        }
    }

    private fun esperar(texto: String) =
        host.compose.waitUntil(5000) { host.compose.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun quitaUnFavoritoYAbreOtroConSuJson() {
        val (id, token) = registrar()
        // Each toggle on a new account adds that place, leaving places 2 and 4 saved.
        api.toggleFavorito("Bearer $token", 2).execute()
        api.toggleFavorito("Bearer $token", 4).execute()
        abrir(id, token)
        esperar("2 guardados")
        // The second remove button removes place 4, as the server then lists only place 2.
        host.compose.onAllNodesWithContentDescription("Quitar favorito")[1].performClick()
        esperar("1 guardado")
        assertEquals(listOf(2), api.getFavoritosIds("Bearer $token").execute().body())
        host.compose.onNodeWithText("Museo Interactivo Chiquitines").performClick()
        esperar("LUGAR")
        val lugar = Gson().fromJson(lugarAbierto, Map::class.java)
        // Gson decodes JSON numbers into a raw Map as Double, hence 2.0.
        assertEquals(2.0, lugar["id"])
        assertEquals("museo-interactivo-chiquitines", lugar["slug"])
    }

    @Test
    fun reintentarVuelveAPedirLaLista() {
        // the next account's id is known before it exists: its token is refused until it is registered
        val siguiente = "u" + (registrar().first.removePrefix("u").toInt() + 1)
        val token = server.issueToken(siguiente, System.currentTimeMillis() / 1000 + 3600)
        abrir(siguiente, token)
        // While no such account exists the backend refuses the token, and the screen shows the
        // 401.
        esperar("Error 401")
        // Registering now creates exactly the predicted account, which makes the same token valid.
        assertEquals(siguiente, registrar().first)
        host.compose.onNodeWithText("Reintentar").performClick()
        // Reintentar asks again, and the new empty account gives the empty state.
        esperar("Aún no tienes favoritos")
    }
}
