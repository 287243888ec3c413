package com.example.falalapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.falalapp.ui.Screen
import com.example.falalapp.ui.screen.CursoDetailScreen

// ═════════════════════════════════════════════════════════════════════════════
// Destino: CursoDetail
// ═════════════════════════════════════════════════════════════════════════════
internal class CursoDetailDestination(
    private val userProfile: UserProfile,
    private val navController: NavHostController
){
    /**
     * Reads the "json" argument, which navigation has already decoded. A missing argument becomes
     * an empty string, never null. Callbacks are remembered per navController, so recomposition
     * passes the same lambdas.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) { CursoDetailScreen(
        userProfile = userProfile,
        cursoJson = entry.arguments?.getString("json") ?: "",
        onBack = remember(navController) { { navController.popBackStack() } },
        onGoldClick = remember(navController) { { navController.navigate(Screen.Gold.route) } }
    ) }
}

@Composable
internal fun AnimatedContentScope.cursoContent(userProfile: UserProfile, navController: NavHostController) =
    CursoDetailDestination(userProfile, navController)(this, routeEntry())
