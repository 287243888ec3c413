/*
 * Draws a card listing price entries inside the caller's column. A header and spacer come first,
 * then one row per entry, with dividers between rows. Each row puts the name, plus an optional
 * description, on the left and a price chip on the right. The chip's text and colors depend only
 * on whether the price in cents is exactly zero.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.falalapp.ui.theme.FalalaBlue
import com.example.falalapp.ui.theme.TextPrimary
import com.example.falalapp.ui.theme.TextSecondary

@Composable
internal fun ColumnScope.precioDetalleContent(precioDetalle: List<Triple<String, Long, String>>, moneda: String) {
    Column(
        modifier = Modifier.padding(18.dp)
    ) {
        // The glyph string and the title go to InfoCardHeader without any change.
        InfoCardHeader("\uE550", "Precios")
        Spacer(Modifier.height(14.dp))
        // Each Triple is unpacked as name, price in cents and description, so its order matters.
        // An empty list leaves only the header and spacer. Index 0 skips the divider, so three
        // prices give two dividers.
        precioDetalle.forEachIndexed { index, (nombre, precioCentavos, descripcion) ->
            if (index > 0) HorizontalDivider(
                modifier = Modifier.padding(vertical = 8.dp),
                color = Color(0xFFF3F4F6)
            )
            // The left column has weight 1f, so it takes all the width left over. This keeps the
            // chip at its own size against the right edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Lado izquierdo: nombre del precio + descripción debajo
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = nombre,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = TextPrimary
                    )
                    // A blank description, including one with only whitespace, is left out, so no
                    // empty padded line appears under the name.
                    if (descripcion.isNotBlank()) {
                        Text(
                            text = descripcion,
                            fontSize = 12.sp,
                            color = TextSecondary,
                            modifier = Modifier.padding(top = 2.dp)
                        )
                    }
                }
                // Lado derecho: precio + moneda en chip
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(
                            if (precioCentavos == 0L) Color(0xFFDCFCE7) else Color(0xFFF4F4F4)
                        )
                        .padding(horizontal = 10.dp, vertical = 5.dp)
                ) {
                    // Only a value of exactly 0L shows Gratis, with its own background and text
                    // colors. Any other value, negative included, shows the output of formatPrice
                    // followed by a space and moneda.
                    Text(
                        text = if (precioCentavos == 0L) "Gratis" else "${formatPrice(precioCentavos)} $moneda",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        color = if (precioCentavos == 0L) Color(0xFF5DA310) else FalalaBlue
                    )
                }
            }
        }
    }
}
