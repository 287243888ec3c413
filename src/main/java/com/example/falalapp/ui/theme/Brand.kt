package com.example.falalapp.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Sombra suave tipo "sticker", sin recortar el contenido. */
fun Modifier.stickerShadow(
    shape: Shape = RoundedCornerShape(16.dp),
    elevation: Dp = 5.dp
): Modifier = shadow(
    elevation = elevation,
    shape = shape,
    clip = false,
    ambientColor = Color(0x14111111),
    spotColor = Color(0x1F111111)
)

val PawTint = Color(0xFF89D62B)

/**
 * Fondo de huellas de mascota: cada celda lleva dos huellas (almohadilla + 3
 * dedos) con giros alternos, estampadas sobre el color base.
 *
 * @param densidad factor de densidad (mayor = más huellas), limitado a 0.2..2.
 */
fun Modifier.pawBackground(
    base: Color = FalalaBlueLight,
    paw: Color = PawTint,
    densidad: Float = 1f
): Modifier = background(base).drawBehind {
    // Cell size shrinks as densidad grows: 2 gives a 70dp cell, 0.5 gives 280dp, and values
    // outside 0.2..2 are clamped.
    val tile = 140.dp.toPx() / densidad.coerceIn(0.2f, 2f)
    // Two more columns and rows than fit, so the partly visible cells at the right and bottom
    // edges are still drawn.
    val cols = (size.width / tile).toInt() + 2
    val rows = (size.height / tile).toInt() + 2
    for (r in 0 until rows) {
        for (c in 0 until cols) {
            val ox = c * tile
            val oy = r * tile
            // Dos estampas por celda, en posiciones y giros alternos.
            drawPaw(paw, Offset(ox + tile * 0.20f, oy + tile * 0.21f), tile * 0.26f, -14f)
            drawPaw(paw, Offset(ox + tile * 0.66f, oy + tile * 0.69f), tile * 0.26f, 12f)
        }
    }
}

private fun DrawScope.drawPaw(color: Color, at: Offset, s: Float, deg: Float) {
    withTransform({
        translate(at.x, at.y)
        // Rotation pivots on the centre of the paw's own s-by-s square, not on the canvas.
        rotate(deg, pivot = Offset(s / 2, s / 2))
    }) {
        val dedo = s * 0.30f
        drawCircle(color, dedo / 2, Offset(s * 0.10f, s * 0.24f)) // externo izquierdo
        drawCircle(color, dedo / 2, Offset(s * 0.50f, s * 0.08f)) // central superior
        drawCircle(color, dedo / 2, Offset(s * 0.90f, s * 0.24f)) // externo derecho
        // The pad's oval runs to 1.05 s, slightly past the bottom of the s-by-s square.
        drawPath(
            Path().apply { addOval(Rect(s * 0.08f, s * 0.40f, s * 0.92f, s * 1.05f)) },
            color
        )                                                           // almohadilla central
    }
}

/**
 * Estética "sticker": borde blanco con sombra suave y contenido recortado con
 * esquinas redondeadas.
 * @param giroGrados inclinación en grados.
 */
fun Modifier.sticker(
    corner: Dp = 22.dp,
    borde: Dp = 4.dp,
    giroGrados: Float = 0f,
    fondo: Color = Color.White
): Modifier {
    val shape = RoundedCornerShape(corner)
    // Rotation comes first so the shadow, white border and clip all tilt together.
    return rotate(giroGrados)
        .shadow(
            elevation = 10.dp,
            shape = shape,
            clip = false,
            ambientColor = Color(0x22111111),
            spotColor = Color(0x33111111)
        )
        .background(Color.White, shape)
        .padding(borde)
        .clip(RoundedCornerShape(corner - borde))
        .background(fondo)
}
