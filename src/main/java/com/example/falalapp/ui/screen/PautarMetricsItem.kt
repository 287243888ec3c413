/*
 * Renders two dashboard cards of a card's paid-promotion metrics from a nullable Tarjeta.Metricas.
 * One card shows results (contacts, chats, conversion, cost per contact) and the other shows reach
 * and engagement (impressions, opens, likes, comments). Both cards share the same rounded,
 * bordered container and lay out four tiles in two rows of two, each drawn by PMetricStr. Data
 * flows one way: each field is read with a 0 fallback, turned into a display string, and passed on
 * with an icon, a tint and an explanation pair that MetricInfo shows. The composables hold no
 * state and only read their argument.
 */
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

import com.example.falalapp.model.Tarjeta
import androidx.compose.ui.graphics.Color
import com.example.falalapp.ui.component.MetricInfo
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.theme.cardBorder
import com.example.falalapp.ui.theme.falalaBlue
import com.example.falalapp.ui.theme.greenActive
import com.example.falalapp.ui.theme.surfaceW
import com.example.falalapp.ui.theme.textPrimary
import com.example.falalapp.ui.theme.textSecondary

/** Card "Resultados" (contactos, chats, conversión, costo por contacto). */
@Composable
fun LazyItemScope.PautarMetricsItem(metricas: Tarjeta.Metricas?) {
    // Modifier order matters here. Clip comes before background so the fill follows the 16dp
    // rounded corners, and the border uses the same shape. Padding comes last, so it insets the
    // content inside the border rather than outside it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(surfaceW)
            .border(1.dp, cardBorder, RoundedCornerShape(16.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The header row shows the title, then MetricInfo with the card-level explanation. Its
        // 14dp bottom padding separates it from the tiles.
        Row(modifier = Modifier.padding(bottom = 14.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("Resultados", color = textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(6.dp))
            MetricInfo("Resultados", "Los leads que tu pauta genera: contactos directos (WhatsApp/llamada/correo) y chats iniciados dentro de la app. Es lo que de verdad importa pa tu negocio.")
        }
        // Each tile gets weight(1f), so the two tiles split the row width equally after the 10dp
        // gap. Top alignment keeps tiles of differing height level at their tops.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // If metricas is null, or a count is null, the value falls back to 0 and shows "0", so
            // the card still renders before data arrives.
            PMetricStr("Contactos", (metricas?.contactos ?: 0).toString(), "\ue3c2", greenActive, modifier = Modifier.weight(1f), info = "Contactos" to "Veces que un usuario tocó tu WhatsApp, teléfono o correo desde la tarjeta. Cada uno es un cliente potencial que quiso comunicarse.")
            PMetricStr("Chats", (metricas?.chats ?: 0).toString(), "\ue17c", falalaBlue, modifier = Modifier.weight(1f), info = "Chats" to "Conversaciones que usuarios iniciaron contigo dentro de la app de Falalá.")
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The conversion text is fmt1's result with "%" appended, and a null rate shows
            // fmt1(0.0) plus "%". The explanation gives rate = contactos ÷ aperturas × 100; for
            // example, 5 contacts over 200 opens gives 2.5.
            PMetricStr("Conversión", fmt1(metricas?.tasa_conversion ?: 0.0) + "%", "\ue4ae", falalaBlue, modifier = Modifier.weight(1f), info = "Tasa de conversión" to "De cada 100 personas que abrieron tu tarjeta, cuántas terminaron contactándote. Se calcula: (contactos ÷ aperturas) × 100. Más alto = tu tarjeta convence más.")
            // "\$" escapes the template sign, so a literal dollar sign precedes formatPeso's
            // output. By the explanation's formula, a spend of 1000 over 4 contacts gives a cost
            // of 250.
            PMetricStr("Costo/contacto", "\$${formatPeso(metricas?.cpa ?: 0.0)}", "\ue550", falalaBlue, modifier = Modifier.weight(1f), info = "Costo por contacto (CPA)" to "Cuánto te cuesta en promedio conseguir un contacto. Se calcula: gasto de pauta ÷ número de contactos. Más bajo = más eficiente tu inversión.")
        }
    }
}

@Composable
internal fun PautarAlcanceItem(metricas: Tarjeta.Metricas?) {
    // This card uses the same shell and two-by-two layout as PautarMetricsItem. Unlike that one,
    // it is a plain composable rather than an extension on LazyItemScope, so it can be called
    // outside a lazy list item.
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
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Arguments are passed by position here: label, value, icon, tint, modifier, then the
            // info pair of title and text. The templates with ?: 0 yield "0" for missing counts.
            PMetricStr(
                "Impresiones",
                "${metricas?.impresiones ?: 0}",
                "\uE3D0",
                falalaBlue,
                Modifier.weight(1f),
                "Impresiones" to "Veces que tu tarjeta o sus videos aparecieron frente a un usuario en el feed. Es tu alcance bruto."
            )
            PMetricStr(
                "Aperturas",
                "${metricas?.views_card ?: 0}",
                "\uE5DE",
                falalaBlue,
                Modifier.weight(1f),
                "Aperturas" to "Veces que alguien abrió tu tarjeta pa ver el detalle. Una apertura = interés más fuerte que solo una impresión."
            )
        }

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

/** One metric tile of the Pautar cards: icon, label with its explanation, and the value. */
@Composable
internal fun PMetricStr(label: String, value: String, icon: String, color: Color, modifier: Modifier, info: Pair<String, String>) {
    // The background is the tile color at 8% alpha, so each tile is a faint tint of its icon
    // color. Clipping before the background rounds that tint to 12dp.
    Column(modifier.clip(RoundedCornerShape(12.dp)).background(color.copy(alpha = 0.08f)).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PhosphorIcon(icon, tint = color, size = 16.sp)
            Spacer(Modifier.width(6.dp))
            // weight(1f) lets the label take the leftover width, which pushes MetricInfo to the
            // row's end instead of letting a long label crowd it out.
            Text(label, color = textSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f))
            // info.first is the title and info.second the explanation passed to MetricInfo,
            // matching the label-to-text pairs the callers build with "to".
            MetricInfo(info.first, info.second)
        }
        Spacer(Modifier.height(6.dp))
        // The value arrives already formatted, so this tile does no number handling and only
        // styles the text.
        Text(value, color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}
