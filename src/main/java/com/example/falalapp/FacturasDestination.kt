/*
 * Maps the invoices route to FacturasScreen, which receives the user profile and a single back
 * callback that pops the navigation stack.
 */
package com.example.falalapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.falalapp.ui.screen.FacturasScreen

// ═════════════════════════════════════════════════════════════════════════════
// Destino: Facturas
// ═════════════════════════════════════════════════════════════════════════════
internal class FacturasDestination(
    private val userProfile: UserProfile,
    private val navController: NavHostController
){
    /**
     * Keying remember on navController keeps the back lambda stable across recompositions, so
     * FacturasScreen sees an unchanged parameter; a different controller yields a new lambda.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) { FacturasScreen(
        userProfile = userProfile,
        onBack      = remember(navController) { { navController.popBackStack() } }
    ) }
}

@Composable
internal fun AnimatedContentScope.facturasContent(userProfile: UserProfile, navController: NavHostController) =
    FacturasDestination(userProfile, navController)(this, routeEntry())
