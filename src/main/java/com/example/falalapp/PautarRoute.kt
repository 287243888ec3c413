/*
 * Opens the scheduling screen for one card, taking the card's id and name from the back-stack
 * entry's path arguments. pautarContent builds a PautarRoute and invokes it with the current
 * scope. Leaving the screen pops this entry.
 */
package com.example.falalapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.example.falalapp.ui.screen.PautarScreen

class PautarRoute(
    private val userProfile: UserProfile,
    private val navController: androidx.navigation.NavHostController
) {
    @Composable
    operator fun invoke(scope: androidx.compose.animation.AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Missing arguments fall back to empty strings, so the screen always gets non-null values.
        val tarjetaId = backStackEntry.arguments?.getString("id") ?: ""
        // Navigation has already decoded the name that TarjetasRoute encoded.
        val tarjetaNombre = backStackEntry.arguments?.getString("nombre") ?: ""
        // Only a back callback is passed, and it pops this destination.
        PautarScreen(
            userProfile = userProfile,
            tarjetaId = tarjetaId,
            tarjetaNombre = tarjetaNombre,
            onBack = { navController.popBackStack() }
        )
    }
}

@Composable
internal fun AnimatedContentScope.pautarContent(userProfile: UserProfile, navController: androidx.navigation.NavHostController) =
    PautarRoute(userProfile, navController)(this, routeEntry())
