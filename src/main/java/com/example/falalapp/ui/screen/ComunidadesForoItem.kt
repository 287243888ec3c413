/*
 * Draws one clickable forum card as a lazy-list item: a row with a badge, a title and subtitle
 * column, and a trailing icon. A click plays the tap sound and then calls onForoClick. The shadow,
 * background and surfaceW, falalaBlue colors come from the app theme.
 */
package com.example.falalapp.ui.screen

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
import com.example.falalapp.ui.component.IconBadge
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.theme.falalaBlue
import com.example.falalapp.ui.theme.pawBackground
import com.example.falalapp.ui.theme.stickerShadow
import com.example.falalapp.ui.theme.surfaceW
import com.example.falalapp.util.SoundManager

/** Foro de Padres: tarjeta que abre el foro. Usa iconos por CÓDIGO. */
@Composable
internal fun LazyItemScope.ComunidadesForoItem(onForoClick: () -> Unit) {
    // Modifier order matters here. The shadow comes before clip, so it is not cut off by the
    // rounded corners. The background is applied to the clipped shape. Padding comes after
    // clickable, so the padded area is also part of the touch target.
    Row(modifier = Modifier.fillMaxWidth()
            .stickerShadow(RoundedCornerShape(16.dp), 4.dp)
            .clip(RoundedCornerShape(16.dp)).pawBackground()
            .clickable { SoundManager.tap(); onForoClick() }.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The badge sits on surfaceW with a falalaBlue glyph, the reverse of the card text colors.
        IconBadge("\ue17c", size = 48.dp, iconSize = 24.sp, pad = 14.dp, shadow = 3.dp,
            bg = surfaceW, tint = falalaBlue, desc = "chat")
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column all the width left after the badge, spacer and icon,
        // which pushes the icon to the end.
        Column(modifier = Modifier.weight(1f)) {
            Text("Foro de Padres", color = falalaBlue, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text("Preguntas y respuestas de la comunidad", color = falalaBlue.copy(0.7f), fontSize = 12.sp)
        }
        // Trailing glyph, sized smaller than the badge icon.
        PhosphorIcon("\ue13a", tint = falalaBlue, size = 18.sp)
    }
}
