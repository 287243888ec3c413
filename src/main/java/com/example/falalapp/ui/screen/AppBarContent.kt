/*
 * Builds the chat screen's Material 3 top app bar from three small callable classes: a title, a
 * back button and the owner menu from AppBarActions. AppBarContent takes plain values plus shared
 * MutableState flags and, when invoked during composition, gives each part only what it needs.
 * Fresh helper instances are created on every recomposition. soyDuenoState is read by both the
 * title and the actions, so flipping it switches the title text and shows or hides the menu
 * together.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.falalapp.ui.theme.TextPrimary
import com.example.falalapp.ui.theme.TextSecondary
import com.example.falalapp.ui.theme.surfaceW
import com.example.falalapp.util.SoundManager

class AppBarContent(
    private val parentNombre: String,
    private val lugarNombre: String,
    private val soyDuenoState: MutableState<Boolean>,
    private val onBack: () -> Unit,
    private val menuExpandedState: MutableState<Boolean>,
    private val confirmarBorrarState: MutableState<Boolean>
) {
    /**
     * TopAppBar is marked experimental in Material 3, hence the opt-in.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        TopAppBar(
            title = { AppBarTitle(parentNombre, lugarNombre, soyDuenoState)() },
            navigationIcon = { AppBarNavigation(onBack)() },
            actions = {
                with(AppBarActions(soyDuenoState, menuExpandedState, confirmarBorrarState)) { invoke() }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = surfaceW)
        )
    }
}

/**
 * Title of the chat bar: the other party's name when the owner opened it with one, otherwise the
 * place's name, as the screen's own top bar shows it.
 */
class AppBarTitle(
    private val parentNombre: String,
    private val lugarNombre: String,
    private val soyDuenoState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Example: owner true but parentNombre made only of spaces gives conNombre false, so the
        // bar shows lugarNombre over "Chat privado · en línea".
        val conNombre = soyDuenoState.value && parentNombre.isNotBlank()
        Column {
            Text(if (conNombre) parentNombre else lugarNombre, color = TextPrimary, fontWeight = FontWeight.Bold, fontSize = 15.sp, maxLines = 1)
            Text(if (conNombre) "$lugarNombre · en línea" else "Chat privado · en línea", color = TextSecondary, fontSize = 11.sp)
        }
    }
}

class AppBarNavigation(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        // Plays the tap sound first, then calls the caller's back handler.
        IconButton(onClick = { SoundManager.tap(); onBack() }) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Regresar")
        }
    }
}
