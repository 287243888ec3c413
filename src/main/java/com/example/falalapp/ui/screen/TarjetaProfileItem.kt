/*
 * Draws the white top section of a card profile inside a lazy list item: a city and autosave
 * status row, the name and bio, three metric figures, three action buttons and a three-tab strip.
 * The caller owns every piece of state. This composable reads `selectedTab` and the card data, and
 * it reports taps only through `onTabChange` and the two sheet callbacks. It never changes a value
 * itself. Metric figures come first from `liveMetrics` and fall back to the values stored on
 * `tarjeta`. The share button builds a plain-text send intent from `tarjeta` and launches it
 * through `context`.
 */
package com.example.falalapp.ui.screen

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.falalapp.model.Tarjeta
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.component.bounceClick
import com.example.falalapp.ui.component.brandChevrons
import com.example.falalapp.ui.theme.falalaBlue
import com.example.falalapp.ui.theme.falalaBlueLight
import com.example.falalapp.ui.theme.greenActive
import com.example.falalapp.ui.theme.redDanger
import com.example.falalapp.ui.theme.textHint
import com.example.falalapp.ui.theme.textPrimary
import com.example.falalapp.ui.theme.textSecondary
import com.example.falalapp.util.SoundManager

/**
 * Because this is an extension on `LazyItemScope`, it can only be called from inside an item block
 * of a lazy list. The title and bio come from the `nombre` and `descripcion` parameters, while the
 * share text reads `tarjeta.nombre`, so the two are not required to match.
 */
@Composable
internal fun LazyItemScope.TarjetaProfileItem(
    tarjeta: Tarjeta,
    ciudad: String,
    autoSaveStatus: String,
    nombre: String,
    descripcion: String,
    liveMetrics: Tarjeta.Metricas?,
    selectedTab: Int,
    onTabChange: (Int) -> Unit,
    onShowPautaSheetChange: (Boolean) -> Unit,
    onShowMediaSheetChange: (Boolean) -> Unit,
    context: Context,
) {
    // `clip` comes before `background`, so the white fill takes the rounded top corners. Reversed,
    // the white would be painted as a plain rectangle.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
            .background(Color.White)
    ) {
        // City + autosave status row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 0.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A blank city shows no icon and no text.
            if (ciudad.isNotBlank()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PhosphorIcon("\ue316", tint = textHint, fontSize = 10.sp)
                    Spacer(Modifier.width(3.dp))
                    Text(ciudad, color = textSecondary, fontSize = 10.sp)
                }
            } else {
                // This 1dp placeholder keeps two children in the row, so `SpaceBetween` still
                // pushes the status to the right end. A lone child would sit at the start instead.
                Spacer(Modifier.size(1.dp))
            }
            // Only "saving", "saved" and "error" produce content. Any other non-blank value leaves
            // an empty inner row.
            if (autoSaveStatus.isNotBlank()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    when (autoSaveStatus) {
                        "saving" -> {
                            CircularProgressIndicator(
                                modifier = Modifier.size(9.dp),
                                color = falalaBlue,
                                strokeWidth = 1.dp
                            )
                            Spacer(Modifier.width(3.dp))
                            Text("Guardando…", color = textSecondary, fontSize = 9.sp)
                        }
                        "saved" -> {
                            PhosphorIcon("\ue184", tint = greenActive, fontSize = 9.sp)
                            Spacer(Modifier.width(3.dp))
                            Text("Guardado", color = greenActive, fontSize = 9.sp)
                        }
                        "error" -> {
                            PhosphorIcon("\ue4e2", tint = redDanger, fontSize = 9.sp)
                            Spacer(Modifier.width(3.dp))
                            Text("Error", color = redDanger, fontSize = 9.sp)
                        }
                    }
                }
            }
        }

        // Card name (clickable)
        val cardName = nombre.ifBlank { "Nombre del lugar" }
        // A blank name shows the placeholder text in the hint color, so it reads as unfilled
        // rather than as a real name.
        val cardNameColor = if (nombre.isBlank()) textHint else textPrimary
        // Tapping the name plays the tap sound and selects tab index 2, the third label in the tab
        // strip below. `remember(onTabChange)` rebuilds that click lambda only when the callback
        // instance changes.
        Text(
            text = cardName,
            color = cardNameColor,
            fontSize = 22.sp,
            fontWeight = FontWeight.ExtraBold,
            lineHeight = 26.sp,
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .clickable(onClick = remember(onTabChange) { { SoundManager.tap(); onTabChange(2) } })
        )

        // Bio (clickable)
        if (descripcion.isNotBlank()) {
            // The spacer sits inside the `if`, so a blank bio adds no gap under the name.
            Spacer(Modifier.height(4.dp))
            // The bio is cut to two lines with an ellipsis, and a tap selects tab 2, the same as
            // tapping the name.
            Text(
                text = descripcion,
                color = textSecondary,
                fontSize = 12.sp,
                lineHeight = 17.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .padding(horizontal = 20.dp)
                    .clickable(onClick = remember(onTabChange) { { SoundManager.tap(); onTabChange(2) } })
            )
        }

        // Metrics row: Vistas | Contactos | Saldo
        val metricas = liveMetrics ?: tarjeta.metricas
        // Views and clicks fall back twice. For example, with `liveMetrics` null and
        // `tarjeta.metricas` holding views = 120, the display shows 120. If both metric objects
        // are null, `tarjeta.views` is shown.
        val views = metricas?.views ?: tarjeta.views
        val clicks = metricas?.clicks ?: tarjeta.clicks
        // The balance skips `tarjeta.metricas`. It takes `liveMetrics.saldo_pauta` when present
        // and otherwise goes straight to `tarjeta.saldo_pauta`.
        val saldoPauta = liveMetrics?.saldo_pauta ?: tarjeta.saldo_pauta

        // `SpaceEvenly` spreads the three figure columns and the two divider boxes evenly across
        // the width.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    "$views",
                    color = textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                Text("Vistas", color = textSecondary, fontSize = 9.sp)
            }
            // This is a thin vertical separator between the figure columns.
            Box(Modifier.width(1.dp).height(24.dp).background(Color(0xFFE5E7EB)))
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    "$clicks",
                    color = textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                Text("Contactos", color = textSecondary, fontSize = 9.sp)
            }
            Box(Modifier.width(1.dp).height(24.dp).background(Color(0xFFE5E7EB)))
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The balance is run through `formatTNum`, and a dollar sign is put in front of
                // the result.
                Text(
                    "$" + formatTNum(saldoPauta),
                    color = textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                Text("Saldo", color = textSecondary, fontSize = 9.sp)
            }
        }

        // Action buttons
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // With `weight(1f)` this button takes the width left after the two fixed 42dp squares
            // and the two 10dp gaps. `clip` comes before `background`, `brandChevrons` and
            // `bounceClick`, so the fill and the chevron pattern stay inside the rounded shape.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(42.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(falalaBlueLight)
                    .brandChevrons(0.10f)
                    .bounceClick(onClick = { SoundManager.tap(); onShowPautaSheetChange(true) }),
                contentAlignment = Alignment.Center
            ) {
                // Icon and label sit 6dp apart and are centered together within the weighted box.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // `tarjeta.pautado` selects both the icon and the label, so an existing
                    // campaign shows "Gestionar pauta" and a new one shows "Pautar".
                    PhosphorIcon(
                        if (tarjeta.pautado) "\ue4ae" else "\ue324",
                        tint = falalaBlue,
                        fontSize = 13.sp
                    )
                    Text(
                        if (tarjeta.pautado) "Gestionar pauta" else "Pautar",
                        color = falalaBlue,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
            // This button only asks the caller to show the media sheet. It does not open the sheet
            // itself.
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(falalaBlueLight)
                    .bounceClick(onClick = { SoundManager.tap(); onShowMediaSheetChange(true) }),
                contentAlignment = Alignment.Center
            ) {
                // The icon is 17sp inside a fixed 42dp square.
                PhosphorIcon("\ue2cc", tint = falalaBlue, fontSize = 17.sp)
            }
            // The click lambda is remembered with `context` and `tarjeta` as keys, so a new card
            // or a new context yields a fresh lambda that reads the current slug and name.
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFFF3F4F6))
                    .bounceClick(onClick = remember(context, tarjeta) {
                        {
                            SoundManager.tap()
                            // A null slug becomes an empty string, so the link then ends right
                            // after the path segment.
                            val slug = tarjeta.slug ?: ""
                            // A null name falls back to "mi negocio" in the shared text.
                            val nombre = tarjeta.nombre ?: "mi negocio"
                            val link = "https://vitrina.example/lugar/$slug"
                            val text = "Conoce \"$nombre\" en Vitrina 🧡\n$link"
                            // The text is shared as plain text through `EXTRA_TEXT`, so any app
                            // that handles `ACTION_SEND` for that type can receive it.
                            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, text)
                            }
                            // Wrapping the intent in a chooser shows the app picker, titled
                            // "Compartir mi tarjeta", every time the button is tapped.
                            context.startActivity(Intent.createChooser(sendIntent, "Compartir mi tarjeta"))
                        }
                    }),
                contentAlignment = Alignment.Center
            ) {
                // The share icon uses `textSecondary` on a gray square, unlike the blue-tinted
                // buttons beside it.
                PhosphorIcon("\ue406", tint = textSecondary, fontSize = 17.sp)
            }
        }

        // Inline tabs
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(modifier = Modifier.fillMaxWidth()) {
                // Each label's list index is the value passed to `onTabChange`, so "Info" is index
                // 2, the tab that the name and bio open. `remember(onTabChange, i)` gives each tab
                // its own stable click lambda.
                listOf("Videos", "Imágenes", "Info").forEachIndexed { i, label ->
                    val isActive = selectedTab == i
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .bounceClick(0.96f, remember(onTabChange, i) { { SoundManager.tab(); onTabChange(i) } })
                            .padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The active tab is marked only by its color and weight, and the strip
                        // below adds an underline.
                        Text(
                            label,
                            color = if (isActive) textPrimary else textSecondary,
                            fontSize = 13.sp,
                            fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal
                        )
                    }
                }
            }
            // The underline strip splits into three equal 2dp segments. Only the segment at
            // `selectedTab` is tinted, so a value outside 0 to 2 leaves every segment gray.
            Row(modifier = Modifier.fillMaxWidth().height(2.dp)) {
                // The range 0..2 must match the three labels above. Changing the label count
                // without changing this range would misalign the segments.
                for (i in 0..2) {
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .background(if (selectedTab == i) falalaBlueLight else Color(0xFFE5E7EB))
                    )
                }
            }
        }
    }
}
