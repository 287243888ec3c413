/*
 * Draws the ad-balance card shown as one item of a lazy list. It reads balance and spend from the
 * optional metrics, falling back to zero when they or their fields are null. It shares the
 * showRecarga flag with its caller. The button only sets that flag to true, and whatever observes
 * the flag decides what opens and when it resets.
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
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
import com.example.falalapp.ui.theme.cardBorder
import com.example.falalapp.ui.theme.greenActive
import com.example.falalapp.ui.theme.surfaceW
import com.example.falalapp.ui.theme.textPrimary
import com.example.falalapp.ui.theme.textSecondary
import com.example.falalapp.util.SoundManager

/**
 * Tarjeta del saldo + botón Recargar.
 */
internal class PautarScreenItemContent(
    private val metricas: Tarjeta.Metricas?,
    private val showRecarga: MutableState<Boolean>,
) {
    /**
     * Declared as an extension on LazyItemScope, so it can only be called from inside a lazy list
     * item block, although the body uses no scope members.
     */
    @Composable
    fun LazyItemScope.Content() {
                // The clip comes before the background so the fill follows the 16.dp corners, and
                // the border reuses the same shape. The padding is applied last, so the 20.dp is
                // inner spacing inside the border.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(surfaceW)
                        .border(1.dp, cardBorder, RoundedCornerShape(16.dp))
                        .padding(20.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Text("Saldo disponible", color = textSecondary, fontSize = 13.sp)
                        Spacer(Modifier.width(6.dp))
                        // Passes a title and an explanation of balance versus spend to MetricInfo,
                        // next to the label.
                        MetricInfo(
                            "Saldo y gasto",
                            "Saldo = plata disponible pa pautar. " +
                                   "Gastado = lo que ya se consumió mostrando tu tarjeta. " +
                                   "El saldo baja automáticamente según impresiones y " +
                                   "clics que recibes."
                        )
                    }
                    Spacer(Modifier.height(4.dp))
                    // The first dollar sign is literal because it is not followed by a name or
                    // brace, so the text is a dollar sign, the formatPeso result and the COP
                    // suffix; with null metrics it formats 0.0.
                    Text(
                        "$${formatPeso(metricas?.saldo_pauta ?: 0.0)} COP",
                        color = textPrimary, fontSize = 32.sp, fontWeight = FontWeight.Bold
                    )
                    Text("Gastado: $${formatPeso(metricas?.gastado ?: 0.0)} COP",
                        color = textSecondary, fontSize = 12.sp,
                        modifier = Modifier.padding(top = 4.dp))
                    Spacer(Modifier.height(16.dp))
                    // Plays the tap sound before flipping the shared flag. Writing true again
                    // while it is already true changes nothing here.
                    Button(
                        onClick = {
                            SoundManager.tap()
                            showRecarga.value = true
                        },
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = greenActive, contentColor = Color(0xFF111111))
                    ) {
                        // The recharge amount in the label is fixed text and does not come from
                        // the metrics.
                        Text("💳  Recargar 15 mil COP",
                            fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    }
                }
    }
}
