/*
 * Maps the communities route to ComunidadesScreen, passing the user profile and two navigation
 * callbacks: back pops the stack, and the forum action pushes Screen.Foro.route.
 */
package com.example.falalapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.falalapp.ui.Screen
import com.example.falalapp.ui.screen.ComunidadesScreen

// ═════════════════════════════════════════════════════════════════════════════
// Destino: Comunidades
// ═════════════════════════════════════════════════════════════════════════════
internal class ComunidadesDestination(
    private val userProfile: UserProfile,
    private val navController: NavHostController
){
    /**
     * Both lambdas are remembered with navController as the key, so recomposition passes the same
     * instances and only a different controller rebuilds them.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) { ComunidadesScreen(
        userProfile = userProfile,
        onBack = remember(navController) { { navController.popBackStack() } },
        onForo = remember(navController) { { navController.navigate(Screen.Foro.route) } }
    ) }
}

@Composable
internal fun AnimatedContentScope.comunidadesContent(userProfile: UserProfile, navController: NavHostController) =
    ComunidadesDestination(userProfile, navController)(this, routeEntry())
