/*
 * Builds the navigation destination for the metrics screen. A factory returns a composable lambda
 * that wires the screen's back and product-metrics callbacks to the nav controller, and a
 * composable extension invokes that lambda in the current animated scope.
 */
package com.example.falalapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.falalapp.ui.Screen
import com.example.falalapp.ui.screen.MetricasScreen

/**
 * Back pops the stack, while product metrics pushes the MetricasProducto route onto it.
 */
internal fun MetricasDestination(
    profile: UserProfile,
    controller: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        MetricasScreen(
            profile = profile,
            onRegresar = {
                controller.popBackStack()
            },
            onProductoMetricas = {
                controller.navigate(Screen.MetricasProducto.route)
            }
        )
}

/**
 * A new lambda is built on every recomposition and called at once with this scope and
 * routeEntry().
 */
@Composable
internal fun AnimatedContentScope.metricasContent(userProfile: UserProfile, navController: NavHostController) =
    MetricasDestination(userProfile, navController)(this, routeEntry())
