/*
 * Draws one tappable card row for a lazy list, with a leading icon, a title and subtitle stacked
 * in the middle, and a trailing icon. A click runs SoundManager.tap first and then the caller's
 * onProductoClick, so the caller decides where the tap leads. The card holds no state of its own.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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

import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.theme.CardBorder
import com.example.falalapp.ui.theme.FalalaBlue
import com.example.falalapp.ui.theme.SurfaceW
import com.example.falalapp.ui.theme.TextHint
import com.example.falalapp.ui.theme.TextPrimary
import com.example.falalapp.ui.theme.TextSecondary
import com.example.falalapp.util.SoundManager

// List item that opens the product metrics; plays a tap sound before navigating.
@Composable
internal fun LazyItemScope.ProductoCardItem(
    onProductoClick: () -> Unit
) {
    // Modifier order matters here. Clip and background come before border so the fill stays inside
    // the 14dp rounded corners. Clickable comes before padding so the whole card, padding
    // included, responds to taps.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(SurfaceW)
            .border(1.dp, CardBorder, RoundedCornerShape(14.dp))
            .clickable { SoundManager.tap(); onProductoClick() }
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        PhosphorIcon("\uE154", color = FalalaBlue)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives this column all the width left after both icons and the 12dp spacer,
        // which pushes the trailing icon against the right edge.
        Column(Modifier.weight(1f)) {
            Text(
                "Métricas de producto",
                color = TextPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                "DAU, tiempo en app, engagement",
                color = TextSecondary,
                fontSize = 11.sp
            )
        }
        // No spacer is needed before this icon because the weighted column already fills the gap.
        PhosphorIcon("\uE13A", color = TextHint)
    }
}
