package com.example.falalapp

import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
class ComunidadesTest {
    private val host = ComposeHost()
    @get:Rule val rules = host.rules
    private val c = host.compose

    @Test
    fun listaAbreLosGruposYElForo() {
        val user = UserProfile(ApplicationProvider.getApplicationContext())
        val abiertos = mutableListOf<String>()
        val uris = object : UriHandler { override fun openUri(uri: String) { abiertos += uri } }
        c.setContent { FalalaTheme { CompositionLocalProvider(LocalUriHandler provides uris) {
            val nav = rememberNavController()
            NavHost(nav, "comunidades") {
                composable("comunidades") { comunidadesContent(user, nav) }
                composable("foro") { Text("FORO") }
            } } } }
        c.waitUntil(5000) { c.onAllNodesWithText("Mamás y papás primerizos Bogotá").fetchSemanticsNodes().isNotEmpty() }
        c.onNodeWithText("Nutrición infantil con expertas").assertExists()
        // only the first group has a Telegram link
        c.onNodeWithText("Telegram").performClick()
        c.onAllNodesWithText("WhatsApp")[1].performClick()
        assertEquals(listOf("https://t.me/falala_primerizos", "https://chat.whatsapp.com/falala-nutricion"), abiertos)
        c.onNodeWithText("Foro de Padres").performClick()
        c.waitUntil(5000) { c.onAllNodesWithText("FORO").fetchSemanticsNodes().isNotEmpty() }
    }
}
