/*
 * Composes the place-detail screen through a NavHost that starts at "home" and immediately
 * navigates to "lugar/{json}", with stub "auth" and "chat" routes showing plain text so leaving
 * the screen can be asserted. Tests either stay signed out or sign in with a server-issued token
 * saved in UserProfile. They then check what the screen loads, what it sends to the server
 * (recorded events, favourites, reviews, likes, comments) and which intents it starts, read from
 * Robolectric's shadow application. Icon-only buttons are hit by coordinates measured from the
 * top-right corner, and the lightbox metrics are found by their position.
 */
package com.example.falalapp

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.theme.FalalaTheme
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Tall enough for the whole header, grid and Info tab; width stays at the default 320dp, since a
// wider qualifier freezes dialogs holding a text field (robolectric#8460).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class LugarDetailTest {
    private val host = ComposeHost()
    @get:Rule val rules = host.rules

    private val server = TestBackend.server
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val user = UserProfile(app)
    /**
     * Epoch seconds; tokens below expire one hour after it.
     */
    private val now = System.currentTimeMillis() / 1000
    private val slug = "granja-los-pollitos"

    /**
     * Returns the raw token and stores the session; callers add "Bearer " for direct API calls.
     */
    private fun signIn(id: String, nombre: String, email: String): String =
        server.issueToken(id, now + 3600).also { user.saveUserAuth(it, id, nombre, email, "free") }

    /**
     * Matches the whole text unless substring is set, and fails after 8 seconds.
     */
    private fun waitText(text: String, substring: Boolean = false) = host.compose.waitUntil(8000) {
        host.compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Opens place 1 through the route as the feed does: a short JSON of the place, percent-encoded. */
    private fun open() {
        // Only id, slug, nombre and ownerId go into the route, so any other detail shown must come
        // from loading the place by slug.
        val json = Gson().toJson(server.lugar(1).filterKeys { it in setOf("id", "slug", "nombre", "ownerId") })
        host.compose.setContent {
            FalalaTheme {
                val nav = rememberNavController()
                NavHost(nav, "home") {
                    // LaunchedEffect(Unit) navigates once on first composition; Uri.encode keeps
                    // the JSON's characters from breaking the route.
                    composable("home") { LaunchedEffect(Unit) { nav.navigate("lugar/" + Uri.encode(json)) } }
                    composable("lugar/{json}") { lugarContent(user, nav) }
                    composable("auth") { Text("AUTH") }
                    // The pattern must match the route the screen builds for chat; the stub echoes
                    // lugarId so the target place can be asserted.
                    composable("chat/{lugarId}/{lugarNombre}?convId={convId}&dueno={dueno}&pn={pn}") {
                        Text("CHAT ${it.arguments?.getString("lugarId")}")
                    }
                }
            }
        }
        // descripcion_corta is not in the route JSON: it comes with the full place loaded by slug
        waitText("Granja de animales para alimentar conejos y ordeñar vacas")
    }

    /** Taps the screen at a point given from the top-right corner (icon-only buttons of the hero). */
    private fun tapFromTopRight(right: Float, top: Float) = host.compose.onRoot().performTouchInput {
        // width is the root's size in pixels; e.g. (27, 27) clicks 27dp left of the right edge and
        // 27dp down, which is 8dp padding plus half of a 38dp circle.
        click(Offset(width - right.dp.toPx(), top.dp.toPx()))
    }

    private fun infoTab() = host.compose.onNodeWithText("Info").performClick()

    @Test
    fun detailLoadsThePlaceBySlugWithSocialCountsAndInfoTab() {
        // The stats are fetched before opening so the cached value can be compared with them.
        val social = ApiClient.get().getSocialStats("1").execute().body()!!
        open()
        // Opening must record a "card-view" event for this slug with src "app".
        host.compose.waitUntil(5000) { server.recorded("card-view").any { it["slug"] == slug && it["src"] == "app" } }
        host.compose.waitUntil(5000) { AppCache.getSocial("1") != null }
        assertEquals(social.contactos, AppCache.getSocial("1")!!.contactos)
        host.compose.onNodeWithText("Fotos y videos").assertExists()
        infoTab()
        waitText("Horarios")
        host.compose.onNodeWithText("sábado").assertExists()
        host.compose.onNodeWithText("¿Qué puedes hacer aquí?").assertExists()
        host.compose.onNodeWithText("paseo en pony").assertExists()
        host.compose.onNodeWithText("Entrada niño").assertExists()
        host.compose.onNodeWithText("25K COP").assertExists()
        host.compose.onNodeWithText("Edad recomendada: 2 – 10 años").assertExists()
        host.compose.onNodeWithText("Km 3 vía La Calera, Norte, Bogotá").assertExists()
    }

    @Test
    fun heartTogglesTheFavouriteOnTheServer() {
        val token = "Bearer " + signIn("u2", "Admin", "admin@falala.test")
        // Whether place 1 is already a favourite, so the test passes whichever way the toggle
        // goes.
        val antes = 1 in ApiClient.get().getFavoritosIds(token).execute().body()!!
        open()
        // heart: 38dp circle, last in the top-right row with 8dp padding
        tapFromTopRight(27f, 27f)
        // Waits until favourite membership on the server flips from its earlier value.
        host.compose.waitUntil(5000) { (1 in ApiClient.get().getFavoritosIds(token).execute().body()!!) != antes }
    }

    @Test
    fun myReviewIsPrefilledAndARatingIsPostedAndListed() {
        val token = "Bearer " + signIn("u2", "Admin", "admin@falala.test")
        val mia = ApiClient.get().getMiResena(token, 1).execute().body()!!
        open()
        infoTab()
        // The signed-in user's existing review is shown with its stars.
        waitText("Tu calificación: ${mia.estrellas} ★")
        host.compose.onNodeWithText("Calificar").performScrollTo().performClick()
        // The third star inside the dialog gives a 3-star rating, asserted on the server below.
        host.compose.onAllNodes(hasText("★") and hasAnyAncestor(isDialog()))[2].performClick()
        // The comment field is found by the existing comment's text, which also shows that the
        // dialog is prefilled.
        host.compose.onNode(hasText(mia.comentario) and hasAnyAncestor(isDialog())).performTextReplacement("Volveremos pronto")
        host.compose.onNodeWithText("Enviar").performClick()
        // the dialog closes and the reloaded list shows the new comment
        host.compose.waitUntil(8000) {
            // Excluding dialog descendants means the text is found in the reloaded list, not in
            // the closing dialog.
            host.compose.onAllNodes(hasText("Volveremos pronto") and !hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty()
        }
        val ahora = ApiClient.get().getMiResena(token, 1).execute().body()!!
        assertEquals(3, ahora.estrellas)
        assertEquals("Volveremos pronto", ahora.comentario)
        waitText("Tu calificación: 3 ★")
    }

    @Test
    fun ratingNeedsAStarAndTheCommentStopsAt500() {
        signIn("u1", "Ana", "ana@falala.test") // owner, no review of her own
        open()
        infoTab()
        host.compose.onNodeWithText("Calificar").performScrollTo().performClick()
        // With no star chosen the send button stays disabled.
        host.compose.onNodeWithText("Enviar").assertIsNotEnabled()
        val campo = host.compose.onNodeWithText("Comentario (opcional)")
        campo.performTextInput("a".repeat(500))
        campo.performTextInput("b")
        // The 501st character is refused, so the field still holds exactly the 500 a's.
        host.compose.onNodeWithText("a".repeat(500)).assertExists()
    }

    /** The lightbox's metric columns (views, likes, comments), top to bottom, by their value text. */
    private fun metricas(): List<SemanticsNode> {
        // Root width in pixels; only digit-only texts whose left edge is past 80% of it count,
        // e.g. beyond 256dp on a 320dp-wide screen.
        val ancho = host.compose.onRoot().fetchSemanticsNode().size.width
        return host.compose.onAllNodes(SemanticsMatcher("número") { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.joinToString("")?.matches(Regex("\\d+")) == true
        }).fetchSemanticsNodes().filter { it.boundsInRoot.left > ancho * 0.8f }.sortedBy { it.boundsInRoot.top }
    }

    /**
     * Returns null when fewer than i + 1 columns are on screen, letting waitUntil keep polling.
     */
    private fun metricaTexto(i: Int) = metricas().getOrNull(i)?.config?.getOrNull(SemanticsProperties.Text)?.joinToString("")

    private fun tapMetrica(i: Int) {
        val b = metricas()[i].boundsInRoot
        // Clicks at the column's centre x, 20dp above the top of its number.
        host.compose.onRoot().performTouchInput { click(Offset(b.center.x, b.top - 20.dp.toPx())) }
    }

    @Test
    fun galleryOpensTheLightboxWithStatsLikeAndComments() {
        // another parent already liked the second image
        val tokenAdmin = "Bearer " + server.issueToken("u2", now + 3600)
        // toggleLikeImagen reports the new state; if it switched the like off, the second toggle
        // restores it, so u2 likes image 1 either way.
        val previo = ApiClient.get().toggleLikeImagen(tokenAdmin, 1, 1).execute().body()!!
        if (!previo.liked) ApiClient.get().toggleLikeImagen(tokenAdmin, 1, 1).execute()
        // Stats are keyed as lugarId_imageIndex, here "1_1", and include u2's like.
        val base = ApiClient.get().batchImageStats(tokenAdmin, listOf(mapOf("lugarId" to 1, "imageIndex" to 1)))
            .execute().body()!!["1_1"]!!
        signIn("u1", "Ana", "ana@falala.test")
        open()
        // grid: video first, then portada and galeria; tiles are the clickables without text
        val tiles = host.compose.onAllNodes(SemanticsMatcher("tile") {
            it.config.contains(SemanticsActions.OnClick) && !it.config.contains(SemanticsProperties.Text)
        })
        // Four tiles are expected: the video, the cover and the gallery images.
        host.compose.waitUntil(5000) { tiles.fetchSemanticsNodes().size == 4 }
        tiles[2].performClick()
        // The third tile opens the lightbox at position 3 of 4, which is recorded as imageIndex 1.
        waitText("3 / 4")
        host.compose.waitUntil(5000) { server.recorded("image-view").any { (it["imageIndex"] as Number).toInt() == 1 } }
        host.compose.waitUntil(5000) { metricaTexto(1) == base.total.toString() }
        tapMetrica(1)
        // The signed-in user's like raises the likes column by one.
        host.compose.waitUntil(5000) { metricaTexto(1) == (base.total + 1).toString() }
        tapMetrica(2)
        waitText("Comentarios de la foto")
        host.compose.onNodeWithText("Escribe un comentario…").performTextInput("Qué lindo")
        host.compose.onNodeWithContentDescription("Enviar").performClick()
        host.compose.waitUntil(5000) {
            ApiClient.get().getComentariosImagen(1, 1).execute().body()!!.any { it.texto == "Qué lindo" && it.userId == "u1" }
        }
        // The posted comment is shown with "@" and the commenter's name as stored on the server.
        waitText("@" + server.userByEmail("ana@falala.test")["nombre"])
    }

    @Test
    fun contactButtonsOpenTheAppsAndAreRecorded() {
        // The shadow records started activities so their intents can be checked without launching
        // them.
        val shadow = shadowOf(app)
        open()
        host.compose.onNodeWithText("WhatsApp").performClick()
        assertEquals("https://wa.me/3001112233", shadow.nextStartedActivity.dataString)
        host.compose.onNodeWithText("Llamar").performClick()
        shadow.nextStartedActivity.let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:3001112233", it.dataString) }
        // Each contact tap records a "clic" event for this slug, "wa" for WhatsApp and "tel" for
        // the call.
        host.compose.waitUntil(5000) {
            val srcs = server.recorded("clic").filter { it["slug"] == slug }.map { it["src"] }
            "wa" in srcs && "tel" in srcs
        }
        // share: the only icon of the top-right row without a session (no heart)
        tapFromTopRight(27f, 27f)
        // Sharing starts a chooser, so the shared intent is read from its EXTRA_INTENT.
        val compartir = shadow.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(compartir.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://lugares.example/lugar/$slug"))
        infoTab()
        host.compose.onNodeWithText("Abrir en Maps").performScrollTo().performClick()
        // The map intent is a geo URI with the place's coordinates and its percent-encoded name.
        assertEquals("geo:4.7110,-74.0300?q=4.7110,-74.0300(Granja%20Los%20Pollitos)", shadow.nextStartedActivity.dataString)
        // chat without a session goes to sign-in
        host.compose.onNodeWithText("Chat").performClick()
        waitText("AUTH")
    }

    @Test
    fun chatWithASessionOpensTheConversation() {
        signIn("u2", "Admin", "admin@falala.test")
        open()
        host.compose.onNodeWithText("Chat").performClick()
        // With a session, Chat navigates to the chat route for place 1 instead of sign-in.
        waitText("CHAT 1")
    }
}
