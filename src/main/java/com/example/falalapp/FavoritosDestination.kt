/*
 * Maps the favourites route to FavoritosScreen: tapping a place sends its JSON string to the
 * lugar/ route, and back pops the stack.
 */
package com.example.falalapp

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.falalapp.ui.screen.FavoritosScreen


// ═════════════════════════════════════════════════════════════════════════════
// Destino: Favoritos
// ═════════════════════════════════════════════════════════════════════════════
internal class FavoritosDestination(
    private val userProfile: UserProfile,
    private val navController: NavHostController
){
    /**
     * The place JSON goes through Uri.encode because braces, quotes, colons and slashes would
     * otherwise be read as route syntax; for example, / becomes %2F, so the whole string stays one
     * path segment.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) { FavoritosScreen(
        userProfile = userProfile,
        onBack = remember(navController) { { navController.popBackStack() } },
        onLugarClick = remember(navController) {
            { lugarJson -> navController.navigate("lugar/${Uri.encode(lugarJson)}") }
        }
    ) }
}

@Composable
internal fun AnimatedContentScope.favoritosContent(userProfile: UserProfile, navController: NavHostController) =
    FavoritosDestination(userProfile, navController)(this, routeEntry())
