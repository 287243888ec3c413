package com.example.falalapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.compose.rememberNavController

/** The app's screen: the nav host, and the screen a notification asked for once it has arrived. */
@Composable
fun MainContent(activity: MainActivity) {
    val navController = rememberNavController()
    LaunchedEffect(activity.notifVersion) {
        navigateToChat(activity, navController)
        navigateToLugar(activity, navController)
        navigateToRoute(activity, navController)
    }
    MainNavContent(activity)(navController)
}
