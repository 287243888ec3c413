/*
 * Opens the card create or edit screen using arguments read from the back-stack entry, and pops
 * this destination when the user leaves or saves. createContent builds a CreateTarjetaRoute and
 * invokes it with the current scope.
 */
package com.example.falalapp

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.example.falalapp.ui.screen.CreateTarjetaScreen

class CreateTarjetaRoute(
    private val userProfile: UserProfile,
    private val navController: androidx.navigation.NavHostController
) {
    @Composable
    operator fun invoke(scope: androidx.compose.animation.AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing id becomes an empty string, the same empty id that TarjetasRoute sends when
        // creating a new card.
        val tarjetaId = backStackEntry.arguments?.getString("id") ?: ""
        // Only the exact string "true" turns on edit mode; a missing or different value means
        // create.
        val isEdit = backStackEntry.arguments?.getString("edit") == "true"
        // Back and save both just pop this entry, returning to the previous screen.
        CreateTarjetaScreen(
            userProfile = userProfile,
            tarjetaId = tarjetaId,
            isEdit = isEdit,
            onBack = { navController.popBackStack() },
            onGuardar = { navController.popBackStack() }
        )
    }
}

@Composable
internal fun androidx.compose.animation.AnimatedContentScope.createContent(
    userProfile: UserProfile,
    navController: androidx.navigation.NavHostController
) = CreateTarjetaRoute(userProfile, navController)(this, routeEntry())
