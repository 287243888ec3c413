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
    icon: String = "",
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
    iconSize: TextUnit = 20.sp,
    corner: Dp = 14.dp,
    borde: Dp = 3.dp,
    giroGrados: Float = -5f,
    fondo: Color = FalalaBlueLight,
    iconTint: Color = FalalaBlue,
    /** Si se especifica, usa icono FalalaIcon. Sino usa el fallback [icon] */
    falala: String? = null,
    // Otros nombres con que llaman las pantallas; los que no tienen equivalente no cambian el badge.
    emoji: String = icon, badgeSize: Dp = size, fontSize: TextUnit = iconSize, emojiSize: TextUnit = fontSize,
    cornerRadius: Dp = corner, radius: Dp = cornerRadius,
    stroke: Dp = borde, bw: Dp = stroke, padding: Dp = bw, pad: Dp = padding,
    rotation: Float = giroGrados,
    bg: Color = fondo, bgColor: Color = bg, customBgColor: Color = bgColor, pedestalColor: Color = customBgColor,
    tint: Color = iconTint, fgColor: Color = tint, customTint: Color = fgColor, iconColor: Color = customTint,
    iconName: String? = falala, palette: String? = iconName, phosphor: String? = palette,
    elevation: Dp = 0.dp, shadowElevation: Dp = elevation, shadow: Dp = shadowElevation,
    contentDescription: String? = null, desc: String? = contentDescription,
    textSize: Dp = 0.dp, phosphorSize: Dp = 0.dp, phosphorWeight: Dp = 0.dp,
) {
    val icon = emoji
    val size = badgeSize
    val iconSize = emojiSize
    val falala = phosphor
    val fondo = pedestalColor
    val iconTint = iconColor
    Box(
        modifier = modifier
            .size(size)
            .sticker(radius, pad, rotation, fondo),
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
