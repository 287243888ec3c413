/*
 * Opens the chat a push notification asked for, using the state procesarIntentNotificacion left on
 * MainActivity.
 */
package com.example.falalapp

import android.net.Uri
import androidx.navigation.NavHostController
import com.example.falalapp.ui.Screen
import kotlinx.coroutines.delay

// Navega al chat pedido por una notificación.
suspend fun navigateToChat(
    activity: MainActivity,
    navController: NavHostController
) {
    if (!activity.notifAbrirChat || activity.notifVersion == 0) return

    // Esperar hasta que el NavHost tenga un destino (máx 6 s).
    var waited = 0
    // Polls every 50 ms, at most 120 times (6 s), so that on a cold start the NavHost has a
    // destination; on timeout it navigates anyway.
    while (navController.currentDestination?.route == null && waited < 120) {
        delay(50)
        waited++
    }

    val convId = activity.notifConversacionId
    val lugarId = activity.notifLugarId
    val lugarNombre = activity.notifLugarNombre ?: "Chat"
    if (lugarId != null) {
        val nombreEncoded = Uri.encode(lugarNombre)
        // A missing conversation id yields an empty convId query value.
        val convIdSafe = convId ?: ""
        navController.navigate(
            "chat/$lugarId/$nombreEncoded?convId=$convIdSafe&dueno=${activity.notifDueno}&pn="
        ) {
            popUpTo(Screen.Main.route) { inclusive = false }
            launchSingleTop = true
        }
    } else if (convId != null) {
        navController.navigate(Screen.Conversaciones.route) {
            popUpTo(Screen.Main.route) { inclusive = false }
        }
    }
    // Cleared even when neither id was set, so the request is consumed once.
    activity.notifAbrirChat = false
}
