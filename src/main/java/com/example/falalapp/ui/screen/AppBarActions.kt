/*
 * Draws the top bar's overflow menu only for the owner: a three-dot button opens a dropdown whose
 * single entry closes it and raises a delete-confirmation flag. Three MutableState<Boolean> flags
 * are shared with the caller. soyDuenoState decides whether anything is drawn, menuExpandedState
 * opens and closes the dropdown, and confirmarBorrarState is only ever set to true here, so
 * showing and resetting the confirmation is left to the caller. AppBarActions keeps one
 * DropdownContent per pair of states and runs its ColumnScope content inside DropdownMenu.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import com.example.falalapp.ui.theme.RedDanger
import com.example.falalapp.util.SoundManager

class AppBarActions(
    private val soyDuenoState: MutableState<Boolean>,
    private val menuExpandedState: MutableState<Boolean>,
    private val confirmarBorrarState: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        // When the flag is false nothing is emitted, so non-owners get neither the button nor the
        // menu.
        if (soyDuenoState.value) {
            // remember keeps the same click lambda across recompositions instead of allocating a
            // new one each time.
            val onMenuOpen = remember {
                {
                    SoundManager.menu()
                    menuExpandedState.value = true
                }
            }
            IconButton(onClick = onMenuOpen) {
                Icon(Icons.Default.MoreVert, contentDescription = "Más opciones")
            }
            // Reading the value here makes this scope recompose whenever the menu opens or closes.
            val expanded = menuExpandedState.value
            val onMenuClose = remember {
                { menuExpandedState.value = false }
            }
            // Keyed on both state objects, so toggling their values reuses the same
            // DropdownContent and only passing different state objects builds a new one.
            val content = remember(menuExpandedState, confirmarBorrarState) {
                DropdownContent(menuExpandedState, confirmarBorrarState)
            }
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = onMenuClose,
                content = { with(content) { Content() } }
            )
        }
    }
}

/** The chat menu's one entry: closes the menu and asks to confirm deleting the conversation. */
class DropdownContent(
    private val menuExpandedState: MutableState<Boolean>,
    private val confirmarBorrarState: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        DropdownMenuItem(
            text = { Text("Eliminar conversación", color = RedDanger, fontSize = 14.sp) },
            onClick = {
                SoundManager.tap()
                menuExpandedState.value = false
                confirmarBorrarState.value = true
            },
            leadingIcon = { Icon(Icons.Filled.DeleteOutline, null, tint = RedDanger) }
        )
    }
}
