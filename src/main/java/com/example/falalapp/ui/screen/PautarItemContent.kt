/*
 * Renders a pauta status card for one tarjeta: a tinted row with a circular icon badge, a title
 * and subtitle, and a switch. The card's look depends only on whether the metrics report pautado.
 * Flipping the switch sends a togglePauta request through ApiClient and hands the shared states
 * (toggling, loading, metrics, error) to TogglePautaCallback. The togglingState flag is set before
 * each request, so further taps do nothing until something clears it.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.falalapp.model.Tarjeta
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.theme.amberWarn
import com.example.falalapp.ui.theme.cardBorder
import com.example.falalapp.ui.theme.greenActive
import com.example.falalapp.ui.theme.textHint

/** Card showing whether the tarjeta's pauta is active, with a switch to toggle it. */
@Composable
internal fun LazyItemScope.PautarItemContent(
    metricas: Tarjeta.Metricas?,
    token: String,
    tarjetaId: String,
    togglingState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    metricasState: MutableState<Tarjeta.Metricas?>,
    errorState: MutableState<String?>,
) {
    // The card counts as active only when metricas is non-null and pautado is true. A null
    // metricas, for example before metrics load, therefore shows the amber paused look rather than
    // the green one.
    val activa = metricas?.pautado == true
    // The background and the border at 30% alpha both follow activa: green when active, amber when
    // paused. The same 16.dp rounded shape is used for the clip and the border so their corners
    // line up.
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (activa) Color(0xFFF0FDF4) else Color(0xFFFFFBEB))
            .border(
                1.dp,
                if (activa) com.example.falalapp.ui.theme.greenActive.copy(alpha = 0.30f)
                else com.example.falalapp.ui.theme.amberWarn.copy(alpha = 0.30f),
                RoundedCornerShape(16.dp)
            )
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 48.dp circular badge uses the same colour as the row at 15% alpha. This keeps it
        // lighter than the border while matching the icon tint.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(
                    if (activa) com.example.falalapp.ui.theme.greenActive.copy(alpha = 0.15f)
                    else com.example.falalapp.ui.theme.amberWarn.copy(alpha = 0.15f)
                ),
            contentAlignment = Alignment.Center,
        ) {
            PhosphorIcon(
                if (activa) "\ue2de" else "\ue3a0",
                null,
                tint = if (activa) greenActive else amberWarn,
                size = 26.sp,
            )
        }

        Spacer(Modifier.width(14.dp))

        // weight(1f) lets the text column take all width left after the badge and spacer. This
        // pushes the Switch to the row's end edge.
        Column(Modifier.weight(1f)) {
            Text(
                if (activa) "Pauta activa" else "Pauta pausada",
                color = if (activa) greenActive else amberWarn,
                fontSize = 16.sp, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                if (activa) "Apareces en el feed de usuarios"
                else "Activa para aparecer en el feed",
                color = com.example.falalapp.ui.theme.textSecondary,
                fontSize = 12.sp,
            )
        }

        // Ignores toggles while a request is already in flight
        val onToggle = remember(token, tarjetaId) {
            { _: Boolean ->
                if (!togglingState.value) {
                    // The flag is set before enqueue, so a second tap arriving before the response
                    // finds it true and is dropped. The callback receives this same togglingState
                    // together with the loading, metrics and error states.
                    togglingState.value = true
                    ApiClient.get().togglePauta(token, tarjetaId)
                        .enqueue(
                            TogglePautaCallback(
                                togglingState,
                                token,
                                tarjetaId,
                                loadingState,
                                metricasState,
                                errorState
                            )
                        )
                }
            }
        }
        
        // checked comes from activa, not from local switch state, so the switch only moves when
        // metricas changes. onToggle also ignores the boolean it is given and just requests a
        // toggle.
        Switch(
            checked = activa,
            onCheckedChange = onToggle,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = greenActive,
                uncheckedThumbColor = textHint,
                uncheckedTrackColor = cardBorder,
            ),
        )
    }
}
