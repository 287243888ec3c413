package com.example.falalapp.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.falalapp.model.ForoRespuesta
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.theme.FalalaBlue
import com.example.falalapp.ui.theme.TextHint
import com.example.falalapp.ui.theme.TextPrimary

/**
 * A single forum reply: author initial, name, date, text and, when present, the helpful count.
 */
@Composable
private fun RespuestaItem(r: ForoRespuesta) {
    // Clipping before the background makes the grey fill follow the rounded corners; padding comes
    // last, so it lies inside the fill.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFF4F4F4))
            .padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Avatar shows the author's first letter, "P" when there is no author
            val initial = r.autorNombre?.take(1)?.uppercase() ?: "P"
            Box(
                Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(FalalaBlue),
                contentAlignment = Alignment.Center
            ) {
                Text(initial, color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(8.dp))
            // Only a null name falls back; an empty name shows as is, with an empty initial.
            Text(
                r.autorNombre ?: "Padre Falalá",
                color = TextPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
            )
            // The weighted spacer takes all leftover width, so the date sits flush against the
            // right edge whatever the name's length.
            Spacer(Modifier.weight(1f))
            Text(foroFormatDate(r.createdAt), color = TextHint, fontSize = 10.sp)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            r.texto,
            color = Color(0xFF1F2937), fontSize = 14.sp, lineHeight = 20.sp
        )
        // The helpful line appears only for a positive count; zero or a negative value hides the
        // icon and text entirely.
        if (r.utiles > 0) {
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                PhosphorIcon("\ue48e", size = 12.sp, color = FalalaBlue)
                Spacer(Modifier.width(3.dp))
                // A count of 3 reads "3 le fue útil".
                Text("${r.utiles} le fue útil", color = FalalaBlue, fontSize = 10.sp)
            }
        }
    }
}
