/*
 * Renders one lazy-list item as a rounded card showing the return on ad spend from a card's
 * metrics. A header row pairs a title with an info button that explains the figure. Below it, a
 * large multiplier sits beside a caption, followed by a footnote on how the figure is estimated.
 * The only input is the nullable metrics object, and nothing is stored or called back.
 */
package com.example.falalapp.ui.screen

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
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.theme.falalaBlue
import com.example.falalapp.ui.theme.pawBackground
import com.example.falalapp.ui.theme.stickerShadow

/**
 * Declared on LazyItemScope, so it can only be called inside a lazy list item block; internal
 * keeps it within the module.
 */
@Composable
internal fun LazyItemScope.PautarScreenItemMetrics(m: Tarjeta.Metricas?) {
    // Without metrics the card shows a ROAS of zero
    val roas = m?.roas ?: 0.0

    // Clip comes before pawBackground so the background is drawn inside the rounded corners, and
    // padding comes last so it insets only the content, not the background.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .stickerShadow(RoundedCornerShape(16.dp), elevation = 6.dp)
            .clip(RoundedCornerShape(16.dp))
            .pawBackground()
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PhosphorIcon("\ue154", tint = falalaBlue, size = 18.sp)
            Spacer(Modifier.width(8.dp))
            // Weight 1f gives the title the leftover width, pushing MetricInfo to the row's end.
            Text("Retorno de tu inversión", color = falalaBlue, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))

            MetricInfo(
                titulo = "Retorno (ROAS)",
                explicacion = "Estima cuánto valor recuperas por cada $1 invertido en pauta. Se calcula con los contactos generados y el valor que configures por contacto. Ej: 4x = por cada $1 gastado, ~$4 en valor de clientes potenciales.",
                tint = falalaBlue
            )
        }
        Spacer(Modifier.height(14.dp))

        // Bottom alignment plus the caption's 6dp bottom padding set the small two-line caption
        // near the foot of the 40sp figure.
        Row(verticalAlignment = Alignment.Bottom) {
            // Shows whatever fmt1 makes of roas with an x appended, so missing metrics display
            // fmt1(0.0) followed by x.
            Text(fmt1(roas) + "x", color = falalaBlue, fontSize = 40.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.width(10.dp))
            Text(
                "por cada $1\ninvertido",
                modifier = Modifier.padding(bottom = 6.dp),
                color = falalaBlue.copy(alpha = 0.7f),
                fontSize = 11.sp
            )
        }
        Spacer(Modifier.height(6.dp))
        Text("Estimado por Patitas según los contactos que genera tu tarjeta",color = falalaBlue.copy(alpha = 0.85f),fontSize = 12.sp,)
    }
}
