package com.example.falalapp

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry

/**
 * The back-stack entry of the destination being composed. MainNavContent's route builders are
 * called without it; inside a NavHost destination the entry is the ViewModel store owner.
 */
@Composable
internal fun routeEntry(): NavBackStackEntry = LocalViewModelStoreOwner.current as NavBackStackEntry
