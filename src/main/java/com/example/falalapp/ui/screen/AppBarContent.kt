package com.example.falalapp.ui.screen

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.falalapp.ui.theme.surfaceW

/**
 * Holds the owner flag and the menu and delete-confirmation flags as shared MutableState, so the
 * bar and its actions read and write the same values.
 */
class AppBarContent(
    private val parentNombre: String,
    private val lugarNombre: String,
    private val soyDuenoDelegate: MutableState<Boolean>,
    private val onBack: () -> Unit,
    private val menuExpandedDelegate: MutableState<Boolean>,
    private val confirmarBorrarDelegate: MutableState<Boolean>
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // The actions get the same three states, so opening the menu or asking for deletion shows
        // up in the caller's state.
        TopAppBar(
            title = { AppBarTitle(parentNombre, lugarNombre, soyDuenoDelegate)() },
            navigationIcon = { AppBarNavigation(onBack)() },
            actions = {
                with(AppBarActions(soyDuenoDelegate, menuExpandedDelegate, confirmarBorrarDelegate)) { invoke() }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = surfaceW)
        )
    }
}
