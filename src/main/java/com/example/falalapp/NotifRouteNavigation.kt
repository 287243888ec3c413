/*
 * Follows the route a notification left in notifSimpleRoute, waiting up to 6 s for the NavHost as
 * navigateToChat does, then pops back to Main while keeping it.
 */
package com.example.falalapp

import androidx.navigation.NavHostController
import com.example.falalapp.ui.Screen
import kotlinx.coroutines.delay

// Navegación directa por ruta para notifs que dejan `notifSimpleRoute`
// (pago_confirmado, welcome_credit, roi_report).
suspend fun navigateToRoute(
    activity: MainActivity,
    navController: NavHostController
) {
    val route = activity.notifSimpleRoute
    if (route.isNullOrBlank() || activity.notifVersion == 0) return
    var waited = 0
    while (navController.currentDestination?.route == null && waited < 120) {
        delay(50)
        waited++
    }
    navController.navigate(route) {
        popUpTo(Screen.Main.route) { inclusive = false }
        launchSingleTop = true
    }
    // Clearing it stops a later run from reopening the same route.
    activity.notifSimpleRoute = null
}
