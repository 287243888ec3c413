/*
 * Runs the whole MainActivity in Robolectric on a fixed 411×914dp screen and drives Mi cuenta as a
 * newly registered user. Each test first calls entrar, which registers a unique email through the
 * API, starts the activity and signs in through the login form. Tests then reach rows with fila
 * and go back with atras. Results are checked both on screen and on the backend, through ApiClient
 * with the stored token or through WorkManager's record of the unread poller. start runs before
 * entrar: it touches the backend, runs startupProviders and stores a city.
 */
package com.example.falalapp

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.example.falalapp.network.ApiClient
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Mi cuenta from the app's start: a new account signs in on the login screen, then uses the app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class MiCuentaTest {
    /**
     * An empty compose rule owns no activity; it attaches to the one that entrar builds, so
     * compose calls work only after entrar.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val user = UserProfile(ctx)
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // Read for its effect: it makes the shared backend exist before startupProviders and the
        // API calls that follow.
        TestBackend.server
        startupProviders(ctx)
        user.saveCiudad("Bogotá")
    }


    private fun entrar() {
        // System.nanoTime gives each test a new email, so registration never clashes with an
        // account left by an earlier test in this process.
        val email = "rosa${System.nanoTime()}@falala.test"
        // The response is not checked; a failed registration would show up later as a failed
        // sign-in.
        ApiClient.get().registroUsuario(mapOf("nombre" to "Rosa", "email" to email, "password" to "secreto1")).execute()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.shows("Soy Falali")
        compose.onNodeWithContentDescription("Mi cuenta").performClick()
        // Each field is scrolled to before use, because the login form can reach past the 914dp
        // screen.
        compose.onNodeWithText("Usar correo electrónico").performScrollTo().performClick()
        compose.onNodeWithText("Correo electrónico").performScrollTo().performTextInput(email)
        compose.onNodeWithText("Contraseña").performScrollTo().performTextInput("secreto1")
        compose.onNodeWithText("Entrar").performScrollTo().performClick()
        compose.shows("Mi cuenta")
    }

    /**
     * Back goes through the activity's dispatcher on the UI thread, the same path the system back
     * button takes.
     */
    private fun atras() = compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }

    /** Scrolls Mi cuenta's list to the row [t] and taps it. */
    private fun fila(t: String) {
        compose.waitUntil(5_000) {
            // Indexing [0] throws until a scrollable list exists, and the scroll throws until a
            // row with t exists; runCatching turns both into false, so waitUntil keeps retrying
            // for up to 5 s.
            runCatching { compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(t)) }.isSuccess
        }
        compose.onNodeWithText(t).performClick()
    }

    /**
     * Blocks on the WorkManager future and returns one state per work item named
     * "mensajes_poller"; an empty list means it was never enqueued.
     */
    private fun poller() = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("mensajes_poller").get().map { it.state }

    @Test
    fun signingInStartsTheUnreadPollerAndLogoutStopsIt() {
        entrar()
        // One entry, ENQUEUED: signing in scheduled the poller exactly once.
        compose.waitUntil(5_000) { poller() == listOf(WorkInfo.State.ENQUEUED) }
        fila("Cerrar sesión")
        compose.shows("Soy Falali")
        // After logout the same unique work is reported as CANCELLED, so the list still has one
        // entry.
        compose.waitUntil(5_000) { poller() == listOf(WorkInfo.State.CANCELLED) }
        compose.waitForIdle()
    }

    @Test
    fun aPlaceFavouritedWithTheHeartShowsInTheFavouritesTab() {
        entrar()
        compose.onNodeWithText("Favoritos").performClick()
        compose.shows("Sin favoritos aún")
        atras()
        compose.shows("Escribe tu mensaje")
        // onNode requires exactly one match, so this relies on the chat input being the only
        // editable field on the screen.
        compose.onNode(hasSetTextAction()).performTextInput("granja con animales")
        compose.onNodeWithContentDescription("Enviar").performClick()
        compose.shows("Ver lugar")
        // Several answers may offer "Ver lugar"; the last one is tapped.
        compose.onAllNodesWithText("Ver lugar").onLast().performClick()
        compose.shows("Fotos y videos")
        compose.waitForIdle()
        // the heart: a 38dp circle, last in the top-right row, 8dp in, below the status bar
        val barra = ViewCompat.getRootWindowInsets(activity.window.decorView)
            ?.getInsets(WindowInsetsCompat.Type.statusBars())?.top ?: 0
        compose.onRoot().performTouchInput {
            // The heart is tapped by position: its 8dp inset plus half its 38dp width puts the
            // centre 27dp from the right edge and 27dp below the status bar.
            down(Offset(width - 27.dp.toPx(), barra + 27.dp.toPx())); advanceEventTime(120); up()
        }
        val bearer = "Bearer ${user.userToken}"
        // Polls the server until place 1 is among the user's favourites; a null body throws, which
        // ends the wait with an error.
        compose.waitUntil(5_000) { 1 in ApiClient.get().getFavoritosIds(bearer).execute().body()!! }
        atras()
        compose.shows("Escribe tu mensaje")
        compose.onNodeWithContentDescription("Mi cuenta").performClick()
        compose.onNodeWithText("Favoritos").performClick()
        // substring = false demands the exact name, not a longer text that contains it.
        compose.shows("Granja Los Pollitos", substring = false)
    }

    @Test
    fun aCourseWhoseTextHasAPercentSignOpens() {
        entrar()
        fila("Cursos")
        compose.shows("Primeros auxilios para bebés")
        compose.onNodeWithText("Primeros auxilios para bebés").performClick()
        compose.shows("Atragantamiento")
        // The text with "100%" must appear as written once the course has opened.
        compose.onNodeWithText("golpes: 100% práctico", substring = true).assertExists()
    }

    @Test
    fun invoicesRefusedForAnExpiredSessionOfferARetry() {
        entrar()
        // the session runs out while Mi cuenta is open
        user.saveUserAuth(TestBackend.server.issueToken(user.userId, System.currentTimeMillis() / 1000 - 60),
            user.userId, "Rosa", user.userEmail, "free")
        fila("Facturas")
        compose.shows("No pudimos cargar tus facturas.")
        compose.onNodeWithText("Reintentar").assertExists()
    }

    @Test
    fun aSavedPhotoRemovedWhileEditingTheCardLeavesTheForm() {
        entrar()
        val bearer = "Bearer ${user.userToken}"
        val api = ApiClient.get()
        // The card is created and given a gallery photo through the API, so the edit form opens
        // with one saved photo.
        val id = api.crearTarjeta(bearer, mapOf("nombre" to "Ludoteca de Rosa")).execute().body()!!.id
        val foto = MultipartBody.Part.createFormData("imagen", "foto.jpg", byteArrayOf(1, 2, 3).toRequestBody("image/jpeg".toMediaType()))
        api.subirImagenTarjeta(bearer, id, "galeria", foto).execute()
        fila("Mis tarjetas")
        compose.shows("Ludoteca de Rosa")
        // the options button (an unlabeled icon) is just right of the cover picker
        val picker = compose.onAllNodes(hasClickAction())[1].fetchSemanticsNode().boundsInRoot
        compose.onRoot().performTouchInput {
            down(Offset(picker.right + 27.dp.toPx(), picker.center.y)); advanceEventTime(120); up()
        }
        compose.shows("Editar tarjeta")
        compose.onNodeWithText("Editar tarjeta").performClick()
        // One "Quitar" button means the uploaded photo is shown in the form.
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("Quitar")).fetchSemanticsNodes().size == 1 }
        compose.onNodeWithContentDescription("Quitar").performClick()
        // The wait ends once no "Quitar" is left, meaning the photo was removed from the form.
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("Quitar")).fetchSemanticsNodes().isEmpty() }
    }
}
