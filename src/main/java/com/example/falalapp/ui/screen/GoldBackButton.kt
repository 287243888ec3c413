package com.example.falalapp.ui.screen

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.component.PhosphorIcons
import com.example.falalapp.ui.theme.GoldPale
import com.example.falalapp.util.SoundManager

/** Botón de retorno del encabezado: reproduce un toque y luego navega atrás. */
@Composable
internal fun GoldBackButton(onBack: () -> Unit) {
    // onClick se recuerda por onBack para no crear una lambda nueva en cada recomposición.
    val onClick = remember(onBack) {
        { SoundManager.tap(); onBack() }
    }
    // The tap sound is triggered first, then onBack runs; a changed onBack rebuilds this lambda.
    IconButton(onClick = onClick) {
        PhosphorIcon(code = PhosphorIcons.ARROW_LEFT, tint = GoldPale)
    }
}
