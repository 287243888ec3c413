/*
 * Builds the profile destination by mapping each ProfileScreen callback to a navigation action on
 * the shared controller. The factory returns a composable lambda, and the extension invokes it
 * with the current animated scope and routeEntry(). Most callbacks push fixed Screen routes.
 * Tarjetas, chat and lugar build route strings with arguments, and logout resets session state
 * before navigating.
 */
package com.example.falalapp

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.falalapp.ui.Screen
import com.example.falalapp.ui.screen.ProfileScreen

/**
 * A tarjetas click with lugarId 7 goes to "tarjetas?id=7", and with null it goes to plain
 * "tarjetas". Chat URI-encodes the name and parent name, so "Ana Paz" becomes "Ana%20Paz", while
 * lugarId and convId are inserted as they are. onVerDetalleLugar encodes the whole JSON into a
 * single path segment. onLugarClick opens create with an empty id and edit=false.
 */
internal fun ProfileDestination(
    profile: UserProfile,
    controller: NavHostController,
    activity: MainActivity
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        ProfileScreen(
            profile = profile,
            onBackClick = { controller.popBackStack() },
            onTarjetasClick = { lugarId ->
                val route = if (lugarId != null) "tarjetas?id=$lugarId" else "tarjetas"
                controller.navigate(route)
            },
            onLugarClick = {
                controller.navigate("create?id=&edit=false")
            },
            onMetricasClick = {
                controller.navigate(Screen.Metricas.route)
            },
            onChatClick = { lugarId, nombre, convId, esDueno, parentNombre ->
                val nom = Uri.encode(nombre)
                val pnEnc = Uri.encode(parentNombre)
                controller.navigate("chat/$lugarId/$nom?convId=$convId&dueno=$esDueno&pn=$pnEnc")
            },
            onFavoritosClick = {
                controller.navigate(Screen.Favoritos.route)
            },
            onCursosClick = {
                controller.navigate(Screen.Cursos.route)
            },
            onForoClick = {
                controller.navigate(Screen.Foro.route)
            },
            onGoldClick = {
                controller.navigate(Screen.Gold.route)
            },
            onFacturasClick = {
                controller.navigate(Screen.Facturas.route)
            },
            onNequiClick = {
                controller.navigate(Screen.PagosNequi.route)
            },
            onTransferenciasClick = {
                controller.navigate(Screen.Transferencias.route)
            },
            onMensajesClick = {
                controller.navigate(Screen.Conversaciones.route)
            },
            onComunidadesClick = {
                controller.navigate(Screen.Comunidades.route)
            },
            onVerDetalleLugar = { jsonAnuncio ->
                val encoded = Uri.encode(jsonAnuncio)
                controller.navigate("lugar/$encoded")
            },
            onLogout = {
                // Limpiar datos de sesión
                profile.clearUserAuth()
                
                // Limpiar caché local de la app
                com.example.falalapp.AppCache.clear(activity)
                
                // Limpiar el caché del preloader
                com.example.falalapp.ProfilePreloader.reset()
                
                // Navegar a la pantalla principal y limpiar el back stack completo
                controller.navigate(Screen.Main.route) {
                    // The three clearing steps run before this navigate call, so Main is reached
                    // only after auth, AppCache and ProfilePreloader state are reset.
                    popUpTo(0) { inclusive = true }
                }
            }
        )
}

/**
 * The activity is required because logout passes it to AppCache.clear.
 */
@Composable
internal fun AnimatedContentScope.profileContent(userProfile: UserProfile, navController: NavHostController, activity: MainActivity) =
    ProfileDestination(userProfile, navController, activity)(this, routeEntry())
