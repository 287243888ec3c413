/*
 * Hosts the app's navigation graph and turns notification state held on the activity into
 * navigation. Invoking the class keeps one UserProfile and passes it to every destination. Three
 * effects keyed on notifVersion each navigate once and clear the activity field they used. A
 * collector on the back stack re-reads the login state so activity.checkProfile runs again when it
 * changes. Every route shares one set of slide-and-fade transitions, and a pending transfer id on
 * the activity shows a sheet over the host until it is dismissed or accepted.
 */
package com.example.falalapp

import android.net.Uri
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.falalapp.ui.Screen
import com.example.falalapp.ui.screen.TransferenciaNotifSheet

// ─── Main Nav Host ─────────────────────────────────────────────────────────────
class MainNavContent(private val activity: MainActivity) {

    @Composable
    operator fun invoke(navController: NavHostController = rememberNavController()) {
        // remember keeps the same UserProfile across recompositions, so every destination and the
        // profile check work with one instance.
        val userProfile = remember { UserProfile(activity) }

        // Notification navigation effects
        LaunchedEffect(activity.notifVersion) {
            if (activity.notifConvId != null) {
                // Uri.encode keeps spaces or slashes in the place name from breaking the path
                // segment, and the query keys match the chat route declared in the NavHost below.
                navController.navigate("chat/${activity.notifLugarId ?: ""}/${Uri.encode(activity.notifLugarNombre ?: "Chat")}?convId=${activity.notifConvId}&dueno=${activity.notifLugarDueno}&pn=true") { launchSingleTop = true }
                // Clearing the id after navigating means a later notifVersion bump caused by a
                // different notification does not reopen this chat.
                activity.notifConvId = null
            }
        }
        // All three effects share the same key, so one bump can navigate more than once if several
        // fields are set; each effect acts only on its own field.
        LaunchedEffect(activity.notifVersion) {
            if (activity.notifPautaLugarId != null) {
                navController.navigate("pautar/${activity.notifPautaLugarId}/${Uri.encode(activity.notifLugarNombre ?: "Mi Lugar")}") { launchSingleTop = true }
                activity.notifPautaLugarId = null
            }
        }
        LaunchedEffect(activity.notifVersion) {
            if (activity.notifOpenCrearLugar) {
                // Matches the create route with edit set to false.
                navController.navigate("create?id=&edit=false") { launchSingleTop = true }
                activity.notifOpenCrearLugar = false
            }
        }

        // The profile check runs again whenever the login state changes. Sign-in and logout both
        // navigate: a navigation that changed it recomposes here, so the key is read again.
        produceState(userProfile.isLoggedIn()) {
            // Every back stack change reassigns the state, and reading .value below subscribes
            // this scope, so a navigation recomposes here and isLoggedIn is evaluated again.
            navController.currentBackStackEntryFlow.collect { value = userProfile.isLoggedIn() }
        }.value
        // The key is a Boolean, so checkProfile runs on first composition and again only when the
        // login result flips.
        LaunchedEffect(userProfile.isLoggedIn()) { activity.checkProfile(userProfile) }

        // ── Navigation transitions (Android-like slide) ──────────────────────
        val enterSlide = slideInHorizontally(tween(300, easing = FastOutSlowInEasing)) { it } + fadeIn(tween(300))
        // The outgoing screen moves only a third of its width while the incoming one crosses the
        // full width. On a 1080 px wide screen the new screen starts at +1080 and the old one ends
        // at -360. The pop transitions mirror this.
        val exitSlide = slideOutHorizontally(tween(280)) { -it / 3 } + fadeOut(tween(200))
        val popEnterSlide = slideInHorizontally(tween(300, easing = FastOutSlowInEasing)) { -it / 3 } + fadeIn(tween(300))
        val popExitSlide = slideOutHorizontally(tween(300)) { it } + fadeOut(tween(280))

        // Main is the start destination whatever the login state, and the effects above decide
        // what follows.
        NavHost(
            navController = navController,
            startDestination = Screen.Main.route,
            enterTransition = { enterSlide },
            exitTransition = { exitSlide },
            popEnterTransition = { popEnterSlide },
            popExitTransition = { popExitSlide },
        ) {
            composable(Screen.Auth.route) { authContent(userProfile, navController) }
            composable(Screen.Main.route) { mainContent(activity, userProfile, navController) }
            composable("lugar/{json}") { lugarContent(userProfile, navController) }
            composable(Screen.Profile.route) { profileContent(userProfile, navController, activity) }
            composable(Screen.Metricas.route) { metricasContent(userProfile, navController) }
            composable(Screen.MetricasProducto.route) { metricasProductoContent(userProfile, navController) }
            composable(Screen.Conversaciones.route) { conversacionesContent(userProfile, navController) }
            composable("chat/{lugarId}/{lugarNombre}?convId={convId}&dueno={dueno}&pn={pn}") { chatContent(userProfile, navController) }
            // Declaring id nullable with a null default lets a plain "tarjetas" route match
            // without a query.
            composable("tarjetas?id={id}", arguments = listOf(navArgument("id") { type = NavType.StringType; nullable = true; defaultValue = null })) { tarjetasContent(userProfile, navController) }
            composable("create?id={id}&edit={edit}") { createContent(userProfile, navController) }
            composable("pautar/{id}/{nombre}") { pautarContent(userProfile, navController) }
            composable(Screen.Favoritos.route) { favoritosContent(userProfile, navController) }
            composable(Screen.Cursos.route) { cursosContent(userProfile, navController) }
            composable("curso/{json}") { cursoContent(userProfile, navController) }
            composable(Screen.Comunidades.route) { comunidadesContent(userProfile, navController) }
            composable(Screen.Foro.route) { foroContent(userProfile, navController) }
            composable(Screen.Gold.route) { goldContent(userProfile, navController) }
            composable(Screen.Facturas.route) { facturasContent(userProfile, navController) }
            composable(Screen.PagosNequi.route) { pagosNequiContent(userProfile, navController) }
            composable(Screen.Transferencias.route) { transferenciasContent(userProfile, navController) }
        }

        // ── Sheet de notificación de transferencia pendiente ───────────────────
        val txId = activity.notifTransferenciaId
        // Composed after the NavHost, so the sheet draws above the current screen for as long as
        // the activity holds an id.
        if (txId != null) {
            TransferenciaNotifSheet(
                transferenciaId = txId,
                titulo = activity.notifTransferenciaTitle ?: "Nueva transferencia",
                cuerpo = activity.notifTransferenciaBody ?: "Tienes una transferencia pendiente",
                userProfile = userProfile,
                onDismiss = { activity.notifTransferenciaId = null },
                onAccepted = {
                    activity.notifTransferenciaId = null
                    navController.navigate(Screen.Transferencias.route) {
                        // Popping back to Main without removing it means back from Transferencias
                        // returns to Main. launchSingleTop prevents a second Transferencias entry
                        // if it is already on top.
                        popUpTo(Screen.Main.route) { inclusive = false }
                        launchSingleTop = true
                    }
                }
            )
        }
    }
}
