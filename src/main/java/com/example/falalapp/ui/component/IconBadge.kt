package com.example.falalapp.ui.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.falalapp.ui.theme.FalalaBlue
import com.example.falalapp.ui.theme.FalalaBlueLight
import com.example.falalapp.ui.theme.sticker

/**
 * Wrapper para iconos del set FALALA o Phosphor como fallback
 * @param icon icono Phosphor (se usa si no se especifica uno de FalalaIcon)
 * @param iconSize tamano del icono en el badge
 * @param size tamano del cuadro contenedor (default 44.dp)
 */
@Composable
fun IconBadge(
    icon: String,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
    iconSize: TextUnit = 20.sp,
    corner: Dp = 14.dp,
    borde: Dp = 3.dp,
    giroGrados: Float = -5f,
    fondo: Color = FalalaBlueLight,
    iconTint: Color = FalalaBlue,
    /** Si se especifica, usa icono FalalaIcon. Sino usa el fallback [icon] */
    falala: String? = null
) {
    Box(
        modifier = modifier
            .size(size)
            .sticker(corner, borde, giroGrados, fondo),
        contentAlignment = Alignment.Center
    ) {
        // Falling back when hasFalalaIcon is false keeps an unknown falala name from leaving the
        // badge empty, which is why icon is always required.
        if (falala != null && hasFalalaIcon(falala)) {
            // FalalaIcon takes Dp, so the sp number is reused as is: 20.sp becomes 20.dp, without
            // any font-scale conversion.
            FalalaIcon(name = falala, tint = iconTint, size = iconSize.value.dp)
        } else {
            PhosphorIcon(icon = icon, tint = iconTint, size = iconSize)
        }
    }
}
