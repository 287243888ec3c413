/*
 * Draws a rounded, shadowed card with a patterned background that shows two user-activity figures
 * from an optional product summary: the average daily active users, shown large, and the 30-day
 * unique users in a caption beneath it. A decorative icon sits to the right of the figures. When
 * no summary is supplied, both figures fall back to zero.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.falalapp.model.MetricasProducto
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.theme.pawBackground
import com.example.falalapp.ui.theme.stickerShadow
import com.example.falalapp.ui.theme.FalalaBlue

/**
 * The summary may be null, for example before any metrics exist, and each read below defaults it
 * to zero.
 */
internal class ProductoMetricasItemContent(
    private val resumen: MetricasProducto.Resumen?
) {
    @Composable
    fun Content(
        itemScope: LazyItemScope
    ) {
        // The shadow comes before clip, so it is drawn outside the clipped corners. Padding comes
        // last, so the background fills the card out to its edges.
        val stickerShape = RoundedCornerShape(20.dp)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .stickerShadow(stickerShape, 6.dp)
                .clip(RoundedCornerShape(20.dp))
                .pawBackground()
                .padding(horizontal = 22.dp, vertical = 20.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f gives the text column all the width the icon leaves free, so long
                // captions wrap instead of pushing the icon out of the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "Usuarios activos / día (DAU)",
                        color = FalalaBlue.copy(alpha = 0.75f),
                        fontSize = 12.sp
                    )

                    Spacer(
                        modifier = Modifier.height(
                            4.dp
                        )
                    )

                    // Double.toString always keeps a decimal part: 12.0 shows as "12.0", 12.5 as
                    // "12.5", and a null summary as "0.0".
                    Text(
                        text = (resumen?.dau_promedio ?: 0.0).toString(),
                        color = FalalaBlue,
                        fontSize = 32.sp,
                        fontWeight = FontWeight.ExtraBold
                    )

                    Spacer(
                        modifier = Modifier.height(
                            6.dp
                        )
                    )

                    // A null summary reads "0 usuarios únicos en 30 días (MAU)".
                    Text(
                        text = "${resumen?.mau ?: 0} usuarios únicos en 30 días (MAU)",
                        color = FalalaBlue.copy(alpha = 0.65f),
                        fontSize = 12.sp
                    )
                }

                // The Row's vertical alignment centres the icon against the whole text column.
                PhosphorIcon(
                    unicode = "\ue4d6",
                    color = FalalaBlue.copy(alpha = 0.45f),
                    size = 48.sp
                )
            }
        }
    }
}
