package com.example.falalapp.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.falalapp.model.ForoPregunta
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.component.bounceClick
import com.example.falalapp.ui.theme.cardBorder
import com.example.falalapp.ui.theme.falalaBlue
import com.example.falalapp.ui.theme.textHint
import com.example.falalapp.ui.theme.textPrimary
import com.example.falalapp.ui.theme.textSecondary

@Composable
private fun PreguntaCard(pregunta: ForoPregunta, onClick: () -> Unit) {
    // Unknown categories fall back to textSecondary. The same color tints the badge background at
    // 10% alpha, so badge and label always match.
    val catColor = when (pregunta.categoria) {
        "salud"        -> Color(0xFF5DA310)
        "educacion"    -> falalaBlue
        "recreacion"   -> Color(0xFF7CC41F)
        "crianza"      -> Color(0xFFD97706)
        else           -> textSecondary
    }

    // Clip comes before background so the white fill follows the rounded corners. Padding comes
    // last, so it insets only the content while the border and click target span the whole card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .border(1.dp, cardBorder, RoundedCornerShape(16.dp))
            .bounceClick(onClick = onClick)
            .padding(14.dp),
    ) {
        // Category + date
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(catColor.copy(alpha = 0.1f))
                    .padding(horizontal = 7.dp, vertical = 2.dp)
            ) {
                // Categories missing from CAT_LABEL show their raw key, uppercased.
                Text(
                    (CAT_LABEL[pregunta.categoria] ?: pregunta.categoria)!!.uppercase(),
                    fontSize = 9.sp, color = catColor, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp,
                )
            }
            // The weighted spacer pushes the date to the right edge of the row.
            Spacer(Modifier.weight(1f))
            Text(foroFormatDate(pregunta.createdAt), fontSize = 10.sp, color = textHint)
        }
        Spacer(Modifier.height(8.dp))

        // Long questions are cut at three lines with an ellipsis, so card height stays bounded.
        Text(
            pregunta.texto,
            fontSize = 14.sp, color = textPrimary, fontWeight = FontWeight.SemiBold,
            lineHeight = 20.sp, maxLines = 3, overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(10.dp))

        // Footer: author + replies count
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Author
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(falalaBlue.copy(alpha = 0.15f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The avatar shows the first character of the author name, uppercased, or "?"
                    // when there is no name.
                    Text(
                        (pregunta.autorNombre?.take(1)?.uppercase() ?: "?"),
                        color = falalaBlue, fontSize = 9.sp, fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.width(4.dp))
                // Questions without an author name use a fixed placeholder name.
                Text(
                    pregunta.autorNombre ?: "Padre Falalá",
                    fontSize = 11.sp, color = textSecondary, maxLines = 1,
                )
            }
            // The weighted spacer pushes the reply count to the right edge, opposite the author.
            Spacer(Modifier.weight(1f))
            // Replies count
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A question with no replies shows the icon and count in the hint color. Any
                // positive count switches both to falalaBlue.
                PhosphorIcon(
                    "\ue168",
                    size = 14.sp,
                    color = if (pregunta.respuestasCount > 0) falalaBlue else textHint,
                )
                Spacer(Modifier.width(3.dp))
                Text(
                    pregunta.respuestasCount.toString(),
                    fontSize = 11.sp,
                    color = if (pregunta.respuestasCount > 0) falalaBlue else textHint,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.width(2.dp))
                // Only a count of exactly 1 takes the singular. Zero uses the plural.
                Text(
                    if (pregunta.respuestasCount == 1) "respuesta" else "respuestas",
                    fontSize = 10.sp, color = textHint,
                )
            }
        }
    }
}
