/*
 * Provides the two chat destinations, the conversation list and the direct chat, and ties them
 * together through one route string. conversacionesContent writes lugarId, the encoded names,
 * convId and dueno into the route, and chatContent reads those same argument names back. A change
 * to either side has to be made on both.
 */
package com.example.falalapp

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.example.falalapp.ui.screen.ChatDirectoScreen
import com.example.falalapp.ui.screen.ConversacionesScreen

// Route builders of "conversaciones" and "chat/{lugarId}/{lugarNombre}?convId={convId}&dueno={dueno}&pn={pn}".
// Names enter the route percent-encoded (as ProfileDestination and MainScreenRoute do); navigation decodes them.

@Composable
internal fun AnimatedContentScope.conversacionesContent(userProfile: UserProfile, navController: NavHostController) =
    ConversacionesScreen(
        userProfile,
        onBack = { navController.popBackStack() },
        onConversacionClick = { lugarId, otroNombre, lugarNombre, soyDueno, convId ->
            val nom = Uri.encode(lugarNombre)
            val pn = Uri.encode(otroNombre)
            navController.navigate("chat/$lugarId/$nom?convId=$convId&dueno=$soyDueno&pn=$pn")
        },
    )

@Composable
internal fun AnimatedContentScope.chatContent(userProfile: UserProfile, navController: NavHostController) {
    // routeEntry() casts the ViewModel store owner to the back-stack entry, so this only works
    // when composed inside a NavHost destination.
    val args = routeEntry().arguments
    // A missing or non-numeric lugarId becomes 0 and a missing name becomes empty. dueno is true
    // only for the exact string "true", so an absent flag means not the owner.
    ChatDirectoScreen(
        userProfile = userProfile,
        lugarId = args?.getString("lugarId")?.toIntOrNull() ?: 0,
        lugarNombre = args?.getString("lugarNombre") ?: "",
        conversacionIdInicial = args?.getString("convId"),
        soyDuenoInicial = args?.getString("dueno") == "true",
        parentNombre = args?.getString("pn"),
        onBack = { navController.popBackStack() },
    )
}
