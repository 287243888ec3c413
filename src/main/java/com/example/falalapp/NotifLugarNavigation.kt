package com.example.falalapp

import android.net.Uri
import androidx.navigation.NavHostController
import com.example.falalapp.ui.Screen
import kotlinx.coroutines.delay
import org.json.JSONObject

// Navega al detalle de un lugar cuando llega un push `invitacion_evento`.
// Se arma un objeto mínimo con sólo el slug.
suspend fun navigateToLugar(
    activity: MainActivity,
    navController: NavHostController
) {
    val slug = activity.notifEventoSlug
    if (slug.isNullOrBlank() || activity.notifVersion == 0) return

    // Esperar a que el NavHost esté montado (cold start)
    var waited = 0
    while (navController.currentDestination?.route == null && waited < 120) {
        delay(50)
        waited++
    }

    // The slug is sent as a minimal JSON object in one path segment. For example, "fiesta" becomes
    // %7B%22slug%22%3A%22fiesta%22%7D.
    val minJson = JSONObject().put("slug", slug).toString()
    val encoded = Uri.encode(minJson)
    navController.navigate("lugar/$encoded") {
        popUpTo(Screen.Main.route) { inclusive = false }
        launchSingleTop = true
    }
    // Cleared so the same invitation does not navigate again.
    activity.notifEventoSlug = null
}
