/*
 * Draws an icon named by a glyph string. When bold is false and falalaForPh returns a name for the
 * glyph, FalalaIcon draws it. Otherwise the glyph is drawn as Text in PhosphorFamily.
 * PhosphorIcons gives other names for some glyph constants.
 */
package com.example.falalapp.ui.component

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import com.example.falalapp.R

/**
 * The weight picks the font face: Normal loads phosphor_regular and Bold loads phosphor_fill, so
 * bold text shows the filled glyph.
 */
val PhosphorFamily = FontFamily(
    Font(R.font.phosphor_regular, weight = FontWeight.Normal),
    Font(R.font.phosphor_fill, weight = FontWeight.Bold)
)

@Composable
fun PhosphorIcon(
    icon: String = "",
    contentDescription: String? = null,
    modifier: Modifier? = Modifier,
    tint: Color = Color.Unspecified,
    size: TextUnit = 24.sp,
    bold: Boolean = false,
    // Otros nombres con que llaman las pantallas
    name: String = icon, code: String = name, unicode: String = code, cp: String = unicode,
    color: Color = tint, fontSize: TextUnit = size, iconSize: TextUnit = fontSize, filled: Boolean = bold,
) {
    // Each alias defaults to the one before it, so the last one set wins: passing name = a and cp
    // = b draws b.
    val icon = cp
    // A null modifier falls back to the empty Modifier.
    val modifier = modifier ?: Modifier
    val tint = color
    val size = iconSize
    val bold = filled
    // Si el icon es un codepoint conocido de Phosphor, se pinta con el SVG
    // propio. Codepoints fuera del mapa caen a la fuente.
    if (!bold) {
        // Bold icons skip this lookup and always use the font. On this path an unspecified tint
        // becomes LocalContentColor.
        falalaForPh(icon)?.let { name ->
            FalalaIcon(
                name = name,
                modifier = modifier,
                tint = if (tint == Color.Unspecified) LocalContentColor.current else tint,
                size = Dp(size.value),
                contentDescription = contentDescription,
            )
            // Returning here keeps the font fallback below from drawing the icon a second time.
            return
        }
    }
    val weight = if (bold) FontWeight.Bold else FontWeight.Normal
    // The size is in sp here. The mapped path reads the same number as dp, so 24.sp becomes 24 dp
    // there.
    Text(
        text = icon,
        modifier = modifier,
        color = tint,
        fontSize = size,
        fontWeight = weight,
        fontFamily = PhosphorFamily,
        style = LocalTextStyle.current.copy(
            color = tint,
            fontWeight = weight,
            fontFamily = PhosphorFamily,
        ),
    )
}

/** Glifos de Phosphor con los nombres que usan algunas pantallas. */
object PhosphorIcons {
    const val ARROW_LEFT = Ph.arrowLeft
    const val BarChart = Ph.chartBar
    const val Heart = Ph.heart
    const val Stack = Ph.squaresFour
    const val Star = Ph.star
    const val Question = Ph.question
    const val Users = Ph.users
}
