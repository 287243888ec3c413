/*
 * Connects a navigation destination to PagosNequiScreen. The user profile is passed straight
 * through, and the screen's back action is turned into a pop of the shared navigation controller.
 */
package com.example.falalapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.falalapp.ui.screen.PagosNequiScreen

class PagosNequiRoute(
    private val profile: UserProfile,
    private val navController: NavHostController
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back removes this destination from the stack and returns to the screen below it.
        PagosNequiScreen(
            userProfile = profile,
            onBack  = { navController.popBackStack() }
        )
    }
}

/**
 * Creates a new route object on each composition and renders it with the entry from routeEntry().
 */
@Composable
internal fun AnimatedContentScope.pagosNequiContent(userProfile: UserProfile, navController: NavHostController) =
    PagosNequiRoute(userProfile, navController).Content(this, routeEntry())
