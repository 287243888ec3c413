/*
 * Renders a back-arrow icon button for the detail screen. Each press plays a tap sound through
 * SoundManager and then calls the onBack callback that the owner passes in.
 */
package com.example.falalapp.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.example.falalapp.ui.theme.textPrimary
import com.example.falalapp.util.SoundManager

internal class CursoDetailBackButton(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = {
            SoundManager.tap()
            onBack()
        }) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Volver",
                tint = textPrimary
            )
        }
    }
}
