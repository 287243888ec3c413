package com.example.falalapp.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.falalapp.model.Tarjeta
import com.example.falalapp.ui.component.MetricInfo
import com.example.falalapp.ui.theme.cardBorder
import com.example.falalapp.ui.theme.falalaBlue
import com.example.falalapp.ui.theme.surfaceW
import com.example.falalapp.ui.theme.textSecondary

/**
 * A null metricas still draws the full card, with every value shown as 0, so the layout is the
 * same with or without data.
 */
@Composable
internal fun PautarMetricsItem(metricas: Tarjeta.Metricas?) {
    // Clip comes before background so the fill is cut to the 16dp corners; the border reuses the
    // same shape so its outline matches, and padding comes last so the content sits 20dp inside
    // the border.
    Column(
        modifier = androidx.compose.ui.Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(surfaceW)
            .border(1.dp, cardBorder, RoundedCornerShape(16.dp))
            .padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // Engagement
        Row(
            modifier = Modifier.padding(bottom = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Alcance y engagement", color = textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(6.dp))
            MetricInfo(
                "Alcance y engagement",
                "Qué tanto te ven y cuánto interactúan. Impresiones y aperturas miden alcance; me gusta y comentarios miden el interés real de la gente.",
            )
        }
        // Each item takes weight(1f), so the two items split the row width equally after the 10dp
        // gap.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            PMetricStr(
                "Impresiones",
                "${metricas?.impresiones ?: 0}",
                "\uE3D0",
                falalaBlue,
                Modifier.weight(1f),
                "Impresiones" to "Veces que tu tarjeta o sus videos aparecieron frente a un usuario en el feed. Es tu alcance bruto."
            )
            // The views_card field is shown under the "Aperturas" label.
            PMetricStr(
                "Aperturas",
                "${metricas?.views_card ?: 0}",
                "\uE5DE",
                falalaBlue,
                Modifier.weight(1f),
                "Aperturas" to "Veces que alguien abrió tu tarjeta pa ver el detalle. Una apertura = interés más fuerte que solo una impresión."
            )
        }

        // The 10dp gap matches the spacedBy(10.dp) inside each row, keeping the 2×2 grid's gaps
        // even.
        Spacer(Modifier.height(10.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            PMetricStr(
                "Me gusta",
                "${metricas?.likes ?: 0}",
                "\uE2A8",
                falalaBlue,
                Modifier.weight(1f),
                "Me gusta" to "Total de likes que recibieron los videos de tu tarjeta."
            )
            PMetricStr(
                "Comentarios",
                "${metricas?.comentarios ?: 0}",
                "\uE168",
                falalaBlue,
                Modifier.weight(1f),
                "Comentarios" to "Total de comentarios dejados en los videos de tu tarjeta."
            )
        }
    }
}
