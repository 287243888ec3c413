/*
 * Maps the forum route to ForoScreen, giving it the user profile and a back callback that pops the
 * stack.
 */
package com.example.falalapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.falalapp.ui.screen.ForoScreen

// ═════════════════════════════════════════════════════════════════════════════
// Destino: Foro
// ═════════════════════════════════════════════════════════════════════════════
internal class ForoDestination(
    private val userProfile: UserProfile,
    private val navController: NavHostController
){
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) { ForoScreen(
        userProfile = userProfile,
        onBack      = remember(navController) { { navController.popBackStack() } }
    ) }
}

/**
 * A new ForoDestination is built on each call without loss, because the remembered back lambda is
 * stored at this call's position in the composition, not in the instance.
 */
@Composable
internal fun AnimatedContentScope.foroContent(userProfile: UserProfile, navController: NavHostController) =
    ForoDestination(userProfile, navController)(this, routeEntry())
