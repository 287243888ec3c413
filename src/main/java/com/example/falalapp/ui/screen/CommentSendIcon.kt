/*
 * Draws the send icon as a composable lambda, tinted with the theme's purple once the typed text
 * has non-whitespace characters and gray otherwise.
 */
package com.example.falalapp.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.theme.purpleMain

internal class CommentSendIcon(private val texto: MutableState<String>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        PhosphorIcon(
            "\ue398",
            color = if (texto.value.isNotBlank()) purpleMain else Color.Gray,
        )
    }
}
