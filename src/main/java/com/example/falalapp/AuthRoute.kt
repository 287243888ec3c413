/*
 * Shows the authentication screen inside a navigation destination and, once AuthScreen reports
 * success, moves to the profile route. AuthRoute holds the profile and nav controller, and
 * authContent builds one and invokes it with the current animated scope and routeEntry().
 */
package com.example.falalapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.falalapp.ui.Screen
import com.example.falalapp.ui.screen.AuthScreen

class AuthRoute(
    private val userProfile: UserProfile,
    private val navController: androidx.navigation.NavHostController
) {
    @Composable
    operator fun invoke(scope: androidx.compose.animation.AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        AuthScreen(
            userProfile = userProfile,
            onSuccess = {
                navController.navigate(Screen.Profile.route) {
                    // The inclusive pop removes the auth destination itself, so pressing back from
                    // the profile does not return to the login screen.
                    popUpTo(Screen.Auth.route) { inclusive = true }
                }
            },
        )
    }
}

@Composable
internal fun AnimatedContentScope.authContent(userProfile: UserProfile, navController: NavHostController) =
    AuthRoute(userProfile, navController)(this, routeEntry())
