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
import com.example.falalapp.ui.component.MetricInfo
import com.example.falalapp.ui.theme.cardBorder
import com.example.falalapp.ui.theme.falalaBlue
import com.example.falalapp.ui.theme.greenActive
import com.example.falalapp.ui.theme.surfaceW
import com.example.falalapp.ui.theme.textSecondary

@Composable
fun LazyItemScope.PautarMetricsItem(metricas: Tarjeta.Metricas?) {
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
        Row(modifier = Modifier.padding(bottom = 14.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("Resultados", color = textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(6.dp))
            MetricInfo("Resultados", "Los leads que tu pauta genera: contactos directos (WhatsApp/llamada/correo) y chats iniciados dentro de la app. Es lo que de verdad importa pa tu negocio.")
        }
        // Equal weight(1f) on both tiles splits the row into two equal columns.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            PMetricStr("Contactos", (metricas?.contactos ?: 0).toString(), "\ue3c2", greenActive, modifier = Modifier.weight(1f), info = "Contactos" to "Veces que un usuario tocó tu WhatsApp, teléfono o correo desde la tarjeta. Cada uno es un cliente potencial que quiso comunicarse.")
            PMetricStr("Chats", (metricas?.chats ?: 0).toString(), "\ue17c", falalaBlue, modifier = Modifier.weight(1f), info = "Chats" to "Conversaciones que usuarios iniciaron contigo dentro de la app de Falalá.")
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // tasa_conversion is displayed as-is with "%" appended and is never multiplied by 100
            // here, so it must already be on a 0–100 scale. For example, 3 contacts from 120 opens
            // should arrive as 2.5, not 0.025.
            PMetricStr("Conversión", fmt1(metricas?.tasa_conversion ?: 0.0) + "%", "\ue4ae", falalaBlue, modifier = Modifier.weight(1f), info = "Tasa de conversión" to "De cada 100 personas que abrieron tu tarjeta, cuántas terminaron contactándote. Se calcula: (contactos ÷ aperturas) × 100. Más alto = tu tarjeta convence más.")
            // The backslash escapes Kotlin's string template, so a literal dollar sign precedes
            // the formatted peso amount.
            PMetricStr("Costo/contacto", "\$${formatPeso(metricas?.cpa ?: 0.0)}", "\ue550", falalaBlue, modifier = Modifier.weight(1f), info = "Costo por contacto (CPA)" to "Cuánto te cuesta en promedio conseguir un contacto. Se calcula: gasto de pauta ÷ número de contactos. Más bajo = más eficiente tu inversión.")
        }
    }
}
