/*
 * Draws three equal-width chips for 7, 30 and 90 days; tapping a chip plays a sound and stores its
 * day count in the caller's shared state, and the matching chip is then shown as selected.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.falalapp.ui.theme.falalaBlue
import com.example.falalapp.ui.theme.falalaBlueLight
import com.example.falalapp.ui.theme.cardBorder
import com.example.falalapp.ui.theme.surfaceW
import com.example.falalapp.ui.theme.textSecondary
import com.example.falalapp.util.SoundManager

@Composable
internal fun LazyItemScope.MetricasPeriodRow(dias: MutableIntState) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        listOf(7 to "7 días", 30 to "30 días", 90 to "90 días").forEach { (d, label) ->
            val sel = dias.intValue == d
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (sel) falalaBlueLight else surfaceW)
                    .border(1.dp, if (sel) falalaBlueLight else cardBorder, RoundedCornerShape(10.dp))
                    .clickable { SoundManager.select(); dias.intValue = d }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = if (sel) falalaBlue else textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
