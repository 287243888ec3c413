/*
 * Draws the given titulo as a bold 16sp line in textPrimary. The instance holds the text, and
 * invoke() emits it when called from a composable.
 */
package com.example.falalapp.ui.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.falalapp.ui.theme.textPrimary

internal class CursoDetailTitle(
    private val titulo: String,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = titulo,
            color = textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}
