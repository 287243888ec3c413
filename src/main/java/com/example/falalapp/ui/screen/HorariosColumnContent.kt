/*
 * Renders a card body listing opening hours. It shows a header, then one row per triple, with the
 * day on the left and, on the right, a rounded pill holding an icon and the opening–closing range.
 * Thin dividers appear only between rows. An empty list leaves just the header and its spacing.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.theme.FalalaBlue
import com.example.falalapp.ui.theme.TextPrimary

/** Tarjeta de lista simple: horarios de atención. */
@Composable
internal fun ColumnScope.HorariosColumnContent(
    horarios: List<Triple<String, String, String>>  // día, hora_apertura, hora_cierre
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The header uses the same icon glyph as each row's pill.
        InfoCardHeader("\ue1a4", "Horarios")
        Spacer(Modifier.height(14.dp))
        // Each Triple is destructured in order as day, opening, closing. The idx check skips the
        // divider before the first row, so three entries produce two dividers.
        horarios.forEachIndexed { idx, (dia, apertura, cierre) ->
            if (idx > 0) HorizontalDivider(
                modifier = Modifier.padding(vertical = 5.dp),
                color = Color(0xFFF3F4F6)
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the day text take all the width the pill leaves free, which
                // pushes the pill to the row's right edge.
                Text(
                    text = dia,
                    color = TextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.weight(1f)
                )
                // clip comes before background so the fill follows the rounded corners. Padding
                // after background sits inside the filled area.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(7.dp))
                        .background(Color(0xFFF4F4F4))
                        .padding(horizontal = 9.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    PhosphorIcon("\ue1a4", color = FalalaBlue, fontSize = 11.sp)
                    Spacer(Modifier.width(4.dp))
                    // The two strings are joined exactly as given, with no formatting or checking.
                    // For example, "09:00" and "18:00" give "09:00 – 18:00".
                    Text(
                        text = "$apertura – $cierre",
                        color = FalalaBlue,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}
