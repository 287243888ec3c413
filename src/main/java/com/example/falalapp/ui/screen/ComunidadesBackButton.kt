/*
 * Renders a back-arrow icon button tinted with surfaceW; a press plays the shared tap sound and
 * then calls the caller's onBack.
 */
package com.example.falalapp.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.example.falalapp.ui.theme.surfaceW
import com.example.falalapp.util.SoundManager

@Composable
internal fun ComunidadesBackButton(onBack: () -> Unit) {
    // The sound is triggered before onBack runs, so it plays even if onBack throws.
    IconButton(onClick = { SoundManager.tap(); onBack() }) {
        Icon(Icons.Default.ArrowBack, contentDescription = "Atrás", tint = surfaceW)
    }
}
