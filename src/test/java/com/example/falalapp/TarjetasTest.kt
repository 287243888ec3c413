/*
 * Compose UI tests, run under Robolectric, for the card page (tarjetasContent) and the create/edit
 * form (createContent). They run against the in-process backend from TestBackend, one server
 * shared by every test in the run. Each test signs in with a token that server issues, usually
 * creates its own card through ApiClient, and renders a NavHost whose start destination navigates
 * once to the route under test. The test then drives the UI and checks the stored place directly
 * on the server. File picks go through a local ActivityResultRegistry that answers every launch at
 * once with the Uri in `elegido`.
 */
package com.example.falalapp

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.core.app.ActivityOptionsCompat
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.theme.FalalaTheme
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The fixed 411×914 dp screen matters because abrirOpciones and abrirMedios tap at dp offsets
 * computed from other nodes' bounds and the root width.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class TarjetasTest {
    private val host = ComposeHost()
    @get:Rule val rules = host.rules
    private val compose get() = host.compose
    /**
     * The server is shared by the whole run, so earlier tests' likes, views and edits stay on it;
     * tests that change a card create their own with nueva.
     */
    private val server = TestBackend.server
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val user = UserProfile(ctx)
    /**
     * The expiry is in epoch seconds, one hour ahead: at 1_700_000_000 s it is 1_700_003_600.
     */
    private val token = server.issueToken("u1", System.currentTimeMillis() / 1000 + 3600)
    /** What the system picker hands back on the next launch. */
    private var elegido: Uri? = null
    /**
     * Without this flag, returning to "inicio" (as the create test expects after saving) would
     * rerun the LaunchedEffect and navigate to the route again.
     */
    private var navegado = false

    /**
     * Runs before each test, so both screens read the server-issued token and user id u1 from
     * UserProfile.
     */
    @Before fun signIn() = user.saveUserAuth(token, "u1", "Ana", "ana@falala.test", "free")

    /**
     * A blocking call on the test thread. The extra pairs are spread after "nombre", so a later
     * "nombre" pair would replace it. A rejected request has a null body, and the `!!` turns that
     * into an exception.
     */
    private fun nueva(nombre: String, vararg mas: Pair<String, Any>): String =
        ApiClient.get().crearTarjeta("Bearer $token", mapOf("nombre" to nombre, *mas)).execute().body()!!.id

    /** A content:// Uri over a file the test writes, as a document picker returns it. */
    private fun archivo(nombre: String): Uri {
        // The fixed name means a file left by an earlier test is overwritten.
        val f = File(ctx.cacheDir, nombre).apply { writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 1, 2, 3)) }
        val uri = Uri.parse("content://com.android.providers.media.documents/document/$nombre")
        // Robolectric calls the supplier on every open of this Uri, so the app gets a fresh stream
        // each time it reads the file.
        shadowOf(ctx.contentResolver).registerInputStreamSupplier(uri) { f.inputStream() }
        return uri
    }

    private val registro = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                // The result is the value of `elegido` at launch time, so tests set it before
                // tapping. A null result reaches the app as a cancelled pick.
                dispatchResult(requestCode, elegido)
            }
        }
    }

    private fun abrir(ruta: String) = compose.setContent {
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides registro) {
            FalalaTheme {
                val nav = rememberNavController()
                NavHost(nav, "inicio") {
                    composable("inicio") { Text("INICIO"); LaunchedEffect(Unit) { if (!navegado) { navegado = true; nav.navigate(ruta) } } }
                    // Both screens take the optional query arguments, and each test picks which
                    // arguments to pass.
                    composable("tarjetas?id={id}") { tarjetasContent(user, nav) }
                    composable("create?id={id}&edit={edit}") { createContent(user, nav) }
                    // This replaces the real destination with a text that echoes its arguments, so
                    // a test can see where navigation went.
                    composable("pautar/{id}/{nombre}") { Text("PAUTAR " + it.arguments?.getString("id") + " " + it.arguments?.getString("nombre")) }
                }
            }
        }
    }

    /**
     * Matches whole texts, since onAllNodesWithText defaults to substring = false.
     */
    private fun esperarTexto(t: String) = compose.waitUntil(8000) { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
    /** Runs what the main looper holds (Retrofit's callbacks) before each check. */
    private fun esperar(cond: () -> Boolean) = compose.waitUntil(8000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    /**
     * These read the server's stored place without going through the API. The id must be numeric,
     * and imagenes/videos throw if the place does not exist.
     */
    @Suppress("UNCHECKED_CAST")
    private fun lugar(id: String) = server.lugar(id.toInt()) as Map<String, Any?>?
    @Suppress("UNCHECKED_CAST")
    private fun imagenes(id: String) = lugar(id)!!["imagenes"] as Map<String, Any?>?
    @Suppress("UNCHECKED_CAST")
    private fun videos(id: String) = (lugar(id)!!["videos"] as List<Map<String, Any?>>?) ?: emptyList()

    /** Taps the hero's options button (an unlabeled icon), just right of the cover picker. */
    private fun abrirOpciones() {
        // Relies on the second clickable node being the cover picker, as the portada test also
        // does.
        val picker = compose.onAllNodes(hasClickAction())[1].fetchSemanticsNode().boundsInRoot
        val d = ctx.resources.displayMetrics.density
        // Taps 27 dp right of the picker's right edge, level with its centre; bounds are in
        // pixels, hence the density.
        compose.onRoot().performTouchInput { click(Offset(picker.right + 27 * d, picker.center.y)) }
        esperarTexto("Editar tarjeta")
    }

    /** Taps the media button (unlabeled icon) left of the share button in the action row. */
    private fun abrirMedios() {
        val fila = compose.onNodeWithText("Pautar").fetchSemanticsNode().boundsInRoot
        val ancho = compose.onRoot().fetchSemanticsNode().boundsInRoot.width
        val d = ctx.resources.displayMetrics.density
        // 16 + 42 + 10 + 21 = 89 dp from the right, so with a 411 dp root the tap lands at 322 dp,
        // on the Pautar row's centre line.
        compose.onRoot().performTouchInput { click(Offset(ancho - (16 + 42 + 10 + 21) * d, fila.center.y)) }
        esperarTexto("Subir foto a la galería")
    }

    // ── Card page ──

    @Test
    fun paginaMuestraLaTarjetaDelDuenoConSusDatosStatsYResenas() {
        // Uses seeded card 1, not a fresh one, so its reviews, schedule and videos already exist.
        abrir("tarjetas?id=1")
        esperarTexto("Granja Los Pollitos")
        compose.onNodeWithText("Granja de animales para alimentar conejos y ordeñar vacas").assertExists()
        compose.onNodeWithText("Saldo").assertExists()
        esperarTexto("Video 1")
        // other tests watch and like place 1's videos on the same server: the counts vary
        compose.waitUntil(8000) { compose.onAllNodesWithText(" me gusta · ", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Reviews and schedule sit under the Info tab, which may be off screen.
        compose.onNodeWithText("Info").performScrollTo().performClick()
        esperarTexto("1 reseña")
        // the seed review's text is rewritten by the place-detail tests on the same server
        compose.onNodeWithText("2 días").assertExists() // horarios sábado y domingo
    }

    @Test
    fun hojaDeEdicionGuardaElCampoConPut() {
        val id = nueva("Tarjeta Edición")
        abrir("tarjetas?id=$id")
        esperarTexto("Tarjeta Edición")
        compose.onNodeWithText("Info").performScrollTo().performClick()
        compose.onNodeWithText("Descripción corta (IA)").performScrollTo().performClick()
        esperarTexto("Listo")
        // Combining the label with the set-text action picks the field rather than the sheet's
        // title text.
        compose.onNode(hasText("Descripción corta") and hasSetTextAction()).performTextInput("Juegos y talleres para niños pequeños")
        compose.onNodeWithText("Listo").performClick()
        // Polls the server until the saved value arrives, since the save runs asynchronously.
        esperar { lugar(id)!!["descripcion_corta"] == "Juegos y talleres para niños pequeños" }
    }

    @Test
    fun portadaElegidaEnElSelectorSeSube() {
        val id = nueva("Tarjeta Portada")
        abrir("tarjetas?id=$id")
        esperarTexto("Tarjeta Portada")
        elegido = archivo("portada.png")
        // Tapping the picker launches the registry above, which returns the portada.png Uri at
        // once.
        compose.onAllNodes(hasClickAction())[1].performClick() // the hero's cover picker
        // The upload counts only once the stored cover URL points into the server's own media
        // path.
        esperar { imagenes(id)?.get("portada")?.toString()?.startsWith(server.baseUrl() + "media/") == true }
    }

    @Test
    fun fotoDeGaleriaSeSube() {
        val id = nueva("Tarjeta Galería")
        abrir("tarjetas?id=$id")
        esperarTexto("Tarjeta Galería")
        elegido = archivo("foto.png")
        abrirMedios()
        compose.onNodeWithText("Subir foto a la galería").performClick()
        // The card is new, so exactly one gallery entry means this upload landed.
        esperar { (imagenes(id)?.get("galeria") as List<*>?)?.size == 1 }
        compose.onNodeWithText("Imágenes").performScrollTo().performClick()
        esperarTexto("Foto 1")
    }

    @Test
    fun miniaturaDelVideoSeCambia() {
        // The card is created with one video, so "Video 1" and its options button exist.
        val id = nueva("Tarjeta Video", "videos" to listOf(mapOf("url" to "media/clip.mp4")))
        abrir("tarjetas?id=$id")
        esperarTexto("Video 1")
        elegido = archivo("mini.png")
        compose.onNodeWithContentDescription("Opciones del video 1").performScrollTo().performClick()
        compose.onNodeWithText("Cambiar miniatura").performClick()
        // Waits for the server first and only then for the toast, which the app shows after the
        // change is made.
        esperar { videos(id).firstOrNull()?.get("thumbnail") != null }
        esperar { ShadowToast.getTextOfLatestToast() == "Miniatura actualizada ✓" }
    }

    @Test
    fun pautarAbreLaHojaYLlevaAPautar() {
        val id = nueva("Pautame")
        abrir("tarjetas?id=$id")
        esperarTexto("Pautar")
        compose.onNodeWithText("Pautar").performClick()
        esperarTexto("Cómo funciona tu pauta")
        // The backslash keeps Kotlin from reading $300 as a string template.
        compose.onNodeWithText("\$300").assertExists() // costo por contacto
        compose.onNodeWithText("Ir a pautar").performClick()
        esperarTexto("PAUTAR $id Pautame")
    }

    @Test
    fun opcionesLlevanAEditarLaTarjeta() {
        val id = nueva("Tarjeta Opciones")
        abrir("tarjetas?id=$id")
        esperarTexto("Tarjeta Opciones")
        abrirOpciones()
        compose.onNodeWithText("Editar tarjeta").performClick()
        // The edit form shows the name inside an editable field, which tells it apart from the
        // page's plain title.
        esperar { compose.onAllNodes(hasText("Tarjeta Opciones") and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    // ── Create and edit ──

    @Test
    fun nuevaTarjetaSeCreaYSubeLaFotoElegida() {
        // An empty id with edit=false opens the form for a new card.
        abrir("create?id=&edit=false")
        esperarTexto("Nueva tarjeta")
        compose.onNode(hasText("Nombre del lugar") and hasSetTextAction()).performScrollTo().performTextInput("Ludoteca Nueva")
        elegido = archivo("galeria.png")
        compose.onNodeWithText("Agregar foto").performClick()
        // Waits for the added photo's "Quitar" button, which shows the pick reached the form
        // before creating.
        compose.waitUntil(5000) { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Quitar")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Crear tarjeta").performScrollTo().performClick()
        // After creating, the form navigates back to "INICIO".
        esperarTexto("INICIO")
        // first throws if no card by that name came back.
        val creada = ApiClient.get().getMisTarjetas("Bearer $token").execute().body()!!.first { it.nombre == "Ludoteca Nueva" }
        esperar { (imagenes(creada.id)?.get("galeria") as List<*>?)?.size == 1 }
    }

    @Test
    fun tarjetaSinNombreMuestraElMensajeDelServidor() {
        abrir("create?id=&edit=false")
        esperarTexto("Nueva tarjeta")
        // Nothing is typed, so the card is sent without a name.
        compose.onNodeWithText("Crear tarjeta").performScrollTo().performClick()
        esperarTexto("El nombre es obligatorio")
    }

    @Test
    fun edicionSeLlenaDelServidorYSeAutoguarda() {
        val id = nueva("Tarjeta Autoguardado")
        abrir("create?id=$id&edit=true")
        esperarTexto("Editar tarjeta")
        esperarTexto("Tarjeta Autoguardado")
        compose.onNode(hasText("Ciudad") and hasSetTextAction()).performScrollTo().performTextInput("Cali")
        // No save button is pressed; the typed city alone has to reach the server.
        esperar { (lugar(id)!!["ubicacion"] as Map<*, *>?)?.get("ciudad") == "Cali" }
        // Checks that the autosave kept the name loaded from the server rather than blanking it.
        assertEquals("Tarjeta Autoguardado", lugar(id)!!["nombre"])
    }
}
