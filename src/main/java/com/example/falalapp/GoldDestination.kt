/*
 * Maps the Gold route to GoldScreen, passing the user profile and one back callback.
 */
package com.example.falalapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.falalapp.ui.screen.GoldScreen

// ═════════════════════════════════════════════════════════════════════════════
// Destino: Gold
// ═════════════════════════════════════════════════════════════════════════════
internal class GoldDestination(
    private val userProfile: UserProfile,
    private val navController: NavHostController
){
    /**
     * Keying remember on navController keeps one back lambda across recompositions, so GoldScreen
     * does not get a new parameter on every pass.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) { GoldScreen(
        userProfile = userProfile,
        onBack = remember(navController) { { navController.popBackStack() } }
    ) }
}

/**
 * Building the destination anew on each call is harmless, because remember holds its value at this
 * call position in the composition.
 */
@Composable
internal fun AnimatedContentScope.goldContent(userProfile: UserProfile, navController: NavHostController) =
    GoldDestination(userProfile, navController)(this, routeEntry())
