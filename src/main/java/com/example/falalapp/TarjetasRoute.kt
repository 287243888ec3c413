/*
 * Displays the card list and turns its callbacks into navigation: create, edit, schedule, or back.
 * tarjetasContent builds a TarjetasRoute and invokes it with the current scope.
 */
package com.example.falalapp

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.example.falalapp.ui.screen.TarjetasScreen

class TarjetasRoute(
    private val userProfile: UserProfile,
    private val navController: androidx.navigation.NavHostController
) {
    @Composable
    operator fun invoke(scope: androidx.compose.animation.AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Create takes id and edit as query arguments, which CreateTarjetaRoute reads back. Pautar
        // puts id and name in the path, and the name is URI-encoded so spaces or slashes cannot
        // break the segment. profileId is null when the entry has no "id" argument.
        TarjetasScreen(
            userProfile = userProfile,
            onBack = { navController.popBackStack() },
            onCreateTarjeta = {
                navController.navigate("create?id=&edit=false")
            },
            onEditarTarjeta = { id ->
                navController.navigate("create?id=$id&edit=true")
            },
            onPautar = { id, nombre ->
                val nombreEnc = android.net.Uri.encode(nombre)
                navController.navigate("pautar/$id/$nombreEnc")
            },
            profileId = backStackEntry.arguments?.getString("id")
        )
    }
}

@Composable
internal fun androidx.compose.animation.AnimatedContentScope.tarjetasContent(
    userProfile: UserProfile,
    navController: androidx.navigation.NavHostController
) = TarjetasRoute(userProfile, navController)(this, routeEntry())
