/*
 * Renders one lazy-list card showing the pauta's daily spending cap, today's spend against it, and
 * a progress bar. The values come from the nullable metrics with fallbacks, so the card still
 * draws when metrics are null. Editing is handed off by writing three caller-owned states: the
 * input text, the error text and the dialog-visibility flag.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.falalapp.model.Tarjeta
import com.example.falalapp.ui.component.MetricInfo
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.theme.CardBorder
import com.example.falalapp.ui.theme.FalalaBlue
import com.example.falalapp.ui.theme.RedDanger
import com.example.falalapp.ui.theme.SurfaceW
import com.example.falalapp.ui.theme.TextPrimary
import com.example.falalapp.ui.theme.TextSecondary
import com.example.falalapp.util.SoundManager

// ========== Cap diario por pauta ==========
// Markup: label "Límite de gasto diario" + ⓘ, valor grande ($X al día / automático), botón
// para editar, y barra de progreso azul/roja con texto "Hoy: $X de $Y".
@Composable
fun LazyItemScope.PautarScreenCapItem(
    metricas: Tarjeta.Metricas?,
    capInput: MutableState<String>,
    capError: MutableState<String>,
    showCapDialog: MutableState<Boolean>
) {
    // With null metrics or no budget field, this is 0.0, which counts as "no own cap".
    val capPropio = metricas?.presupuesto_diario ?: 0.0
    // A cap_default that is null, zero or negative falls back to 50000.0, so this is always
    // positive.
    val capDefault = metricas?.cap_default?.takeIf { it > 0 } ?: 50000.0
    // The own cap wins only when positive. For example, presupuesto_diario 0 and cap_default null
    // give 50000.0. Because both branches are positive, the division below never divides by zero.
    val capEfectivo = if (capPropio > 0) capPropio else capDefault
    val gastoHoy = metricas?.gasto_hoy ?: 0.0
    // Clamped to [0,1] for the bar width. For example, 30000 of 50000 gives 0.6, while 60000 of
    // 50000 gives 1.0 rather than 1.2.
    val progreso = (gastoHoy / capEfectivo).coerceIn(0.0, 1.0).toFloat()

    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(SurfaceW).border(1.dp, CardBorder, RoundedCornerShape(16.dp)).padding(20.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PhosphorIcon("\uE78E", color = FalalaBlue, size = 18.sp)
            Spacer(Modifier.width(8.dp))
            // The weight pushes the info icon to the right edge of the row.
            Text("Límite de gasto diario", color = TextSecondary, fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            MetricInfo(
                "Límite de gasto diario",
                "Tope máximo que tu pauta puede gastar en un día. Al alcanzarlo, tu tarjeta SIGUE mostrándose gratis el resto del día — solo deja de descontar saldo. Te protege de picos de tráfico. 0 = automático (límite estándar de la plataforma)."
            )
        }
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            // The first "$" is literal and "${...}" is the template, so 50000.0 shows as "$" plus
            // formatPeso's output.
            Text("$${formatPeso(capEfectivo)}", color = TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(8.dp))
            // The suffix tells the user whether the amount is their own cap or the fallback.
            Text(
                if (capPropio > 0) "al día" else "al día (automático)",
                color = TextSecondary, fontSize = 12.sp, modifier = Modifier.padding(bottom = 3.dp)
            )
            Spacer(Modifier.weight(1f))
            TextButton(onClick = {
                SoundManager.tap()
                capInput.value = if (capPropio > 0) capPropio.toInt().toString() else ""
                capError.value = ""
                showCapDialog.value = true
            }) { Text("Editar") }
        }
        Spacer(Modifier.height(8.dp))
        // Grey full-width track. The inner box fills the fraction progreso of it.
        Box(modifier = Modifier.fillMaxWidth().height(8.dp)
            .clip(RoundedCornerShape(4.dp)).background(Color(0xFFF3F4F6))) {
            Box(modifier = Modifier.fillMaxWidth(progreso).fillMaxHeight()
                .clip(RoundedCornerShape(4.dp))
                .background(if (progreso >= 1f) RedDanger else FalalaBlue))
        }
        Spacer(Modifier.height(6.dp))
        // Switches at the same threshold as the bar color, dropping the "of $Y" part once the cap
        // is reached.
        Text(
            if (progreso >= 1f) "Hoy: $${formatPeso(gastoHoy)} — límite alcanzado, tu tarjeta sigue mostrándose gratis"
            else "Hoy: $${formatPeso(gastoHoy)} de $${formatPeso(capEfectivo)}",
            color = if (progreso >= 1f) RedDanger else TextSecondary, fontSize = 11.sp
        )
    }
}
