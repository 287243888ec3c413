package com.example.falalapp.ui.screen

import androidx.compose.foundation.background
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.falalapp.model.MetricasResumen
import com.example.falalapp.ui.component.MetricInfo
import com.example.falalapp.ui.theme.falalaBlue
import com.example.falalapp.ui.theme.pawBackground
import com.example.falalapp.ui.theme.stickerShadow

// Hero card showing the ROAS together with spend, contacts and balance.
@Composable
    internal fun LazyItemScope.RoasHeroCard(totales: MetricasResumen.Totales, contactos: Int) {
        // The shadow comes before the clip, so the clip cuts only the background and content, not
        // what stickerShadow draws. Both use the same 20dp shape so their corners match.
        Column(
            Modifier.fillMaxWidth()
                .stickerShadow(RoundedCornerShape(20.dp), 6.dp)
                .clip(RoundedCornerShape(20.dp))
                .pawBackground()
                .padding(20.dp)
        ) {
            // The title's weight(1f) takes the free width and pushes the info icon to the right
            // edge.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Retorno de tu inversi\u00f3n", Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    color = falalaBlue
                )
                MetricInfo(
                    "Retorno (ROAS)",
                    "Cu\u00e1nto valor recuperas por cada \$1 invertido en pauta, estimado seg\u00fan los contactos generados. Ej: 4x = por cada \$1 gastado, ~\$4 en valor de clientes potenciales.",
                    falalaBlue
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                // A ROAS of zero or below shows a dash rather than "0x", so a campaign with no
                // estimated return never reads as a measured zero.
                Text(
                    if (totales.roas > 0) "${fmt1(totales.roas)}x" else "\u2014",
                    color = falalaBlue, fontSize = 42.sp, fontWeight = FontWeight.ExtraBold
                )
                Spacer(Modifier.width(10.dp))
                // The Row aligns children to the bottom. This 8dp bottom padding lifts the caption
                // to sit near the baseline of the 42sp figure.
                Text(
                    "por cada \$1\ninvertido", color = falalaBlue.copy(alpha = 0.7f),
                    fontSize = 11.sp, modifier = Modifier.padding(bottom = 8.dp)
                )
            }
            Spacer(Modifier.height(16.dp))
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween
            ) {
                HeroSub("Invertido", "\$${formatPeso(totales.gastado)}")
                // SpaceBetween spreads all five children, so these 1dp dividers sit evenly between
                // the three values.
                Box(Modifier.width(1.dp).height(30.dp).background(falalaBlue.copy(alpha = 0.2f)))
                HeroSub("Contactos", "$contactos")
                Box(Modifier.width(1.dp).height(30.dp).background(falalaBlue.copy(alpha = 0.2f)))
                HeroSub("Saldo", "\$${formatPeso(totales.saldo)}")
            }
        }
    }
