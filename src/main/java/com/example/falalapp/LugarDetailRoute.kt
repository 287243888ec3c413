/*
 * Shows a place's detail screen from the JSON navigation argument. Content also wires two
 * callbacks: back pops the stack, and chat opens the chat route for logged-in users or the auth
 * screen for everyone else.
 */
package com.example.falalapp

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.falalapp.ui.Screen
import com.example.falalapp.ui.screen.LugarDetailScreen

/** Wrapper para el detalle del lugar con argumento JSON. */
class LugarDetailRoute(
    private val profile: UserProfile,
    private val navController: NavHostController
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing argument becomes an empty string. Navigation has already decoded it.
        val json = entry.arguments?.getString("json") ?: ""

        val onBack: () -> Unit = { navController.popBackStack() }
        val onChat: (Int, String) -> Unit = { lugarId, lugarNombre ->
            if (profile.isLoggedIn()) {
                // The name is URL-encoded so reserved characters cannot split the chat path; for
                // example "Café/Bar" becomes "Caf%C3%A9%2FBar".
                val enc = Uri.encode(lugarNombre)
                // Every call from this screen sends convId and pn empty and dueno as false.
                navController.navigate("chat/$lugarId/$enc?convId=&dueno=false&pn=")
            } else {
                // Without a login the place id and name are dropped and the auth screen opens.
                navController.navigate(Screen.Auth.route)
            }
        }

        LugarDetailScreen(json, profile, onBack, onChat)
    }
}

@Composable
internal fun AnimatedContentScope.lugarContent(userProfile: UserProfile, navController: NavHostController) =
    LugarDetailRoute(userProfile, navController).Content(this, routeEntry())
