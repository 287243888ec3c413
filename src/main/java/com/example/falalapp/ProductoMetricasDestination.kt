/*
 * Builds the product-metrics destination. The factory returns a composable lambda that renders
 * ProductoMetricasScreen with a back callback popping the nav stack, and the extension runs it in
 * the current animated scope.
 */
package com.example.falalapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.falalapp.ui.screen.ProductoMetricasScreen

/**
 * The back stack entry parameter goes unused, so the lambda relies only on the captured profile
 * and controller.
 */
internal fun ProductoMetricasDestination(
    profile: UserProfile,
    controller: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        ProductoMetricasScreen(
            userProfile = profile,
            onBack = {
                controller.popBackStack()
            }
        )
}

/**
 * routeEntry() is passed as the entry argument.
 */
@Composable
internal fun AnimatedContentScope.metricasProductoContent(userProfile: UserProfile, navController: NavHostController) =
    ProductoMetricasDestination(userProfile, navController)(this, routeEntry())
