/*
 * Draws the top bar of the product-metrics screen as a callable object. Constructing it captures
 * the back action, and calling it inside a composable draws a full-width row below the status bar
 * with a back button and a bold title.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.falalapp.ui.theme.textPrimary
import com.example.falalapp.util.SoundManager

internal class ProductoMetricasTopBar(private val onBack: () -> Unit) {

    @Composable
    operator fun invoke() {
            // statusBarsPadding keeps the row out from under the system status bar.
            Row(
                Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically) {
                // Plays the tap sound first, then runs the back action captured when the bar was
                // built.
                IconButton(onClick = { SoundManager.tap(); onBack() }) {
                    // "Regresar" is the content description that accessibility services read for
                    // the icon.
                    Icon(Icons.Rounded.ArrowBack, "Regresar", tint = textPrimary)
                }
                Text("Métricas de producto", color = textPrimary,
                    fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
}
