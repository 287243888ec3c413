package com.example.falalapp

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.falalapp.ui.Screen
import com.example.falalapp.ui.screen.MainScreen


/** Wrapper de la pantalla principal (Lugares) con permisos/notifs y navegación a sub-rutas. */
class MainScreenRoute(
    private val activity: MainActivity,
    private val profile: UserProfile,
    private val navController: NavHostController
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Pedir permiso de notificaciones después de entrar
        LaunchedEffect(Unit) {
            // Runs once when the screen enters composition, not on every recomposition.
            requestNotificationPermission(activity)
        }

        // The JSON is URL-encoded so slashes and other reserved characters cannot break the
        // "lugar/{json}" path; navigation decodes it for LugarDetailRoute.
        val onLugar: (String) -> Unit = { json ->
            val encoded = Uri.encode(json)
            navController.navigate("lugar/$encoded")
        }

        val onAccount: () -> Unit = {
            if (profile.isLoggedIn()) {
                navController.navigate(Screen.Profile.route)
            } else {
                navController.navigate(Screen.Auth.route)
            }
        }

        MainScreen(profile, onLugar, onAccount, onChatDirectoClick = { lugarId, lugarNombre ->
            if (profile.isLoggedIn()) {
                val enc = Uri.encode(lugarNombre)
                // The chat name is encoded for the same reason. The route format matches
                // LugarDetailRoute's onChat, so keep the two in sync.
                navController.navigate("chat/$lugarId/$enc?convId=&dueno=false&pn=")
            } else {
                navController.navigate(Screen.Auth.route)
            }
        })
    }
}

@Composable
internal fun AnimatedContentScope.mainContent(activity: MainActivity, userProfile: UserProfile, navController: NavHostController) =
    MainScreenRoute(activity, userProfile, navController).Content(this, routeEntry())
