/*
 * Maps the course list route to CursosScreen, passing the user profile, a back callback that pops
 * the stack and a course callback that opens the course detail route.
 */
package com.example.falalapp

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.falalapp.ui.screen.CursosScreen


// ═════════════════════════════════════════════════════════════════════════════
// Destino: Cursos
// ═════════════════════════════════════════════════════════════════════════════
internal class CursosDestination(
    private val userProfile: UserProfile,
    private val navController: NavHostController
){
    /**
     * The chosen course string goes through Uri.encode before it joins the curso/ path, so
     * slashes, question marks or hashes in it cannot split the route; for example, a/b becomes
     * a%2Fb.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) { CursosScreen(
        userProfile = userProfile,
        onBack = remember(navController) { { navController.popBackStack() } },
        onCursoClick = remember(navController) {
            { c -> navController.navigate("curso/${Uri.encode(c)}") }
        }
    ) }
}

@Composable
internal fun AnimatedContentScope.cursosContent(userProfile: UserProfile, navController: NavHostController) =
    CursosDestination(userProfile, navController)(this, routeEntry())
