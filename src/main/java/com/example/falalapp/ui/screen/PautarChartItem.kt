/*
 * Draws a card with a daily chart for one of three metrics, driven by two MutableStates that the
 * caller passes in and keeps ownership of. Each time Content composes, it reads historial and
 * chartMetric and builds three label, color and value series from the same days. It picks the
 * series at index chartMetric and draws a tab row whose clicks write that index back. Below the
 * tabs it shows either a message for no data or the summed total plus a BarChart. The caller must
 * keep chartMetric within 0..2.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.falalapp.ui.component.BarChart
import com.example.falalapp.ui.component.MetricInfo
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.theme.*
import com.example.falalapp.util.SoundManager

// Gráfica de evolución diaria: bloque “Evolución · últimos 14 días”
// (tabs de métrica + total + barras).

class PautarChartItem(
    private val historial: MutableState<List<DiaMet>>,
    private val chartMetric: MutableState<Int>
) {
    @Composable
    fun LazyItemScope.Content() {
        // Each series maps historial in the same order, one value per day. That keeps bar i lined
        // up with date label i, which is built from the same list further down.
        val series = listOf(
            Triple("Impresiones", PurpleMain, historial.value.map { it.views }),
            Triple("Aperturas", PurpleStat, historial.value.map { it.clicks }),
            Triple("Gasto", GreenActive, historial.value.map { it.gastado })
        )
        // Index 0 is impressions, 1 is opens and 2 is spend. Any other chartMetric value makes
        // this lookup throw an IndexOutOfBoundsException.
        val (cLabel, cColor, cValues) = series[chartMetric.value]

        Column(Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(SurfaceW)
            .border(1.dp, CardBorder, RoundedCornerShape(16.dp))
            .padding(20.dp)) {

                // Título con ícono + MetricInfo
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PhosphorIcon("\ue150", size = 18.sp, tint = FalalaBlue)
                    Spacer(Modifier.width(8.dp))
                    Text("Evolución · últimos 14 días", color = TextSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    MetricInfo("Evolución diaria",
                        "Muestra día a día tus impresiones (veces que tu tarjeta apareció), aperturas (clics que la abrieron) y el gasto de pauta. Sirve pa ver tendencias: qué días rindes más y cómo se consume tu saldo.")
                }

                Spacer(Modifier.height(14.dp))

                // Tabs de métrica de la gráfica
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The tab's position is compared with chartMetric to get the selected style,
                    // and the tab's values are ignored here.
                    series.forEachIndexed { i, (label, color, _) ->
                        val sel = i == chartMetric.value
                        Box(
                            Modifier.clip(RoundedCornerShape(20.dp))
                                .background(if (sel) color.copy(alpha = 0.12f) else Color(0xFFF3F4F6))
                                .border(1.dp, if (sel) color else Color.Transparent, RoundedCornerShape(20.dp))
                                .clickable {
                                    // The sound plays before the state write.
                                    SoundManager.tab();
                                    chartMetric.value = i
                                }
                                .padding(horizontal = 12.dp, vertical = 6.dp)
                        ) {
                            Text(
                                label, color = if (sel) color else TextSecondary, fontSize = 12.sp,
                                fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))

                // The empty state is checked per metric. If views have values but every gastado is
                // 0, the Gasto tab shows this message while the Impresiones tab still shows bars.
                if (historial.value.isEmpty() || cValues.all { it == 0f }) {
                    // Estado vacío — aún sin métricas
                    Box(Modifier.fillMaxWidth().height(132.dp), contentAlignment = Alignment.Center) {
                        Text("Aún no hay datos por día.\nLos verás cuando tu pauta reciba tráfico.",
                            color = TextHint, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 17.sp)
                    }
                } else {
                    // Total arriba
                    val total = cValues.sum()
                    // Only index 2 (spend) gets a dollar sign and formatPeso. Counts are cut down
                    // to a whole number by toLong, so a sum of 41.9 shows as "41", and 12 plus 30
                    // shows as "42".
                    val totalStr = if (chartMetric.value == 2) "$" + formatPeso(total) else total.toLong().toString()
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(totalStr, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, color = TextPrimary)
                        Spacer(Modifier.width(6.dp))
                        Text("$cLabel · total", color = TextSecondary, fontSize = 11.sp, modifier = Modifier.padding(bottom = 5.dp))
                    }
                    Spacer(Modifier.height(12.dp))
                    // Labels keep only the last two characters of fecha. If a fecha ends in "-07",
                    // its label is "07".
                    BarChart(
                        values = cValues,
                        labels = historial.value.map { it.fecha.takeLast(2) },
                        barColor = cColor
                    )
                }
        }
    }
}
