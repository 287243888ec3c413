package com.example.falalapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.example.falalapp.ui.screen.ChatDirectoScreen
import com.example.falalapp.ui.screen.ConversacionesScreen
import java.net.URLDecoder
import java.net.URLEncoder

// Route builders of "conversaciones" and "chat/{lugarId}/{lugarNombre}?convId={convId}&dueno={dueno}&pn={pn}".
// Names enter the route URL-encoded (as ProfileDestination and MainScreenRoute do) and are decoded here.

@Composable
internal fun AnimatedContentScope.conversacionesContent(userProfile: UserProfile, navController: NavHostController) =
    ConversacionesScreen(
        userProfile,
        onBack = { navController.popBackStack() },
        onConversacionClick = { lugarId, otroNombre, lugarNombre, soyDueno, convId ->
            val nom = URLEncoder.encode(lugarNombre, "UTF-8")
            val pn = URLEncoder.encode(otroNombre, "UTF-8")
            navController.navigate("chat/$lugarId/$nom?convId=$convId&dueno=$soyDueno&pn=$pn")
        },
    )

@Composable
internal fun AnimatedContentScope.chatContent(userProfile: UserProfile, navController: NavHostController) {
    val args = routeEntry().arguments
    ChatDirectoScreen(
        userProfile = userProfile,
        lugarId = args?.getString("lugarId")?.toIntOrNull() ?: 0,
        lugarNombre = URLDecoder.decode(args?.getString("lugarNombre") ?: "", "UTF-8"),
        conversacionIdInicial = args?.getString("convId"),
        soyDuenoInicial = args?.getString("dueno") == "true",
        parentNombre = args?.getString("pn")?.let { URLDecoder.decode(it, "UTF-8") },
        onBack = { navController.popBackStack() },
    )
}
