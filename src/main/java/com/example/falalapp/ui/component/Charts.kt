/*
 * Draws a rounded bar chart with a row of labels under it, plus a tappable icon that opens an
 * explanation dialog. BarChart scales every bar against the largest value, which is raised to at
 * least 1, and draws each bar over a faint full-height track. The labels are laid out separately
 * from the canvas. MetricInfo keeps a remembered flag that the icon tap sets and the dialog
 * clears.
 */
package com.example.falalapp.ui.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.falalapp.ui.theme.textHint
import com.example.falalapp.ui.theme.textSecondary

/**
 * Gráfico de barras con bordes redondeados. Cada barra ocupa el mismo ancho y su
 * altura es proporcional al valor (el máximo se toma como al menos 1). Las barras
 * con valor positivo muestran siempre un mínimo visible de color.
 */
@Composable
fun BarChart(
    values: List<Float>,
    labels: List<String>,
    barColor: Color,
    modifier: Modifier = Modifier,
    chartHeight: Dp = 132.dp
) {
    // With no values nothing is drawn, and the labels are not drawn either.
    if (values.isEmpty()) return
    // Because the maximum is at least 1, values all below 1 never fill the chart: values [0.5]
    // give a bar at half height.
    val maxV = values.maxOrNull()?.coerceAtLeast(1f) ?: 1f
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Canvas(modifier = Modifier
            .fillMaxWidth()
            .height(chartHeight)
        ) {
            val n = values.size
            val gap = 5.dp.toPx()
            // Gaps take their share first and the rest is split evenly, so 300px wide, 4 bars and
            // 10px gaps give (300 - 30) / 4 = 67.5px per bar. Bars are never narrower than 1px.
            val barW = ((size.width - gap * (n - 1)) / n).coerceAtLeast(1f)
            // The corner radius is 35% of the bar width, so thinner bars get tighter corners.
            val r = (barW * 0.35f).coerceAtMost(barW / 2f)
            values.forEachIndexed { i, v ->
                val left = i * (barW + gap)
                // pista (escala)
                drawRoundRect(
                    color = Color(0x11000000),
                    topLeft = Offset(left, 0f),
                    size = Size(barW, size.height),
                    cornerRadius = CornerRadius(r, r)
                )
                // barra de valor (altura proporcional, con un mínimo visible para valores positivos)
                val h = (v / maxV) * size.height
                // A small positive value still shows at least 3dp of colour. Zero or negative
                // values get 0 and are skipped below.
                val drawH = h.coerceAtLeast(if (v > 0f) 3.dp.toPx() else 0f)
                if (drawH > 0f) {
                    // The bar is anchored to the bottom, so its top edge is the canvas height
                    // minus its drawn height.
                    drawRoundRect(
                        color = barColor,
                        topLeft = Offset(left, size.height - drawH),
                        size = Size(barW, drawH),
                        cornerRadius = CornerRadius(r, r)
                    )
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // The 5dp spacing and equal weights match the bar layout, so each label sits under its bar
        // only when there are as many labels as values.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top
        ) {
            labels.forEach { lab ->
                Text(
                    lab,
                    color = textHint,
                    fontSize = 8.sp,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

@Composable
fun MetricInfo(titulo: String, explicacion: String, tint: Color = textHint, size: TextUnit = 13.sp) {
    // remember keeps the flag across recompositions, so the dialog stays open until it is
    // dismissed.
    var show by remember { mutableStateOf(false) }
    PhosphorIcon(
        "\ue2ce",
        modifier = Modifier.clickable { show = true },
        tint = tint, size = size
    )
    if (show) {
        // Tapping outside and pressing the button both clear the flag, which removes the dialog.
        AlertDialog(
            onDismissRequest = { show = false },
            confirmButton = { TextButton(onClick = { show = false }) { Text("Entendido") } },
            icon = { PhosphorIcon("\ue2ce", tint = tint, size = 28.sp) },
            title = { Text(titulo, fontWeight = FontWeight.Bold) },
            text = { Text(explicacion, color = textSecondary, fontSize = 14.sp) }
        )
    }
}
