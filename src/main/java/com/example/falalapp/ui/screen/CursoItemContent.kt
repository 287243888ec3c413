/*
 * Draws one row of a chapter list inside a lazy list, using the row index i to pick its chapter
 * from capitulos. Every row reads the shared capIndex to decide whether it is highlighted, and a
 * tap writes to it, so the newly selected row and the old one both redraw. A value of -1 means no
 * chapter is chosen. When puedeVer is false, a tap never changes the selection and calls
 * onGoldClick instead.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.component.bounceClick
import com.example.falalapp.ui.theme.CardBorder
import com.example.falalapp.ui.theme.FalalaBlue
import com.example.falalapp.ui.theme.FalalaBlueLight
import com.example.falalapp.ui.theme.PurpleMain
import com.example.falalapp.ui.theme.SurfaceW
import com.example.falalapp.ui.theme.TextPrimary
import com.example.falalapp.ui.theme.TextSecondary
import com.example.falalapp.util.SoundManager

/**
 * capIndex belongs to the caller and is shared by all rows.
 */
internal class CursoItemContent(private val capitulos: List<Capitulo>, private val videoUrl: String?, private val puedeVer: Boolean, private val onGoldClick: () -> Unit, private val capIndex: MutableIntState) {
  @Composable
  fun LazyItemScope.CursoItem(i: Int) {
    // i must be within capitulos, or this throws. With capIndex at -1 and videoUrl null, row 0 is
    // active; with capIndex at 2, only row 2 is.
    val cap = capitulos[i]
    // "activo": el capítulo elegido (capIndex) o, sin selección ni videoUrl, el primero.
    val activo = i == capIndex.intValue ||
      (capIndex.intValue == -1 && videoUrl == null && i == 0)
    // clip comes before background so the fill follows the rounded corners. bounceClick comes
    // before the inner padding, so the padded area is clickable too.
    Row(modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = 16.dp, vertical = 4.dp)
      .clip(RoundedCornerShape(14.dp))
      .background(if (activo) Color(0xFFF4F4F4) else SurfaceW)
      .border(1.dp, if (activo) PurpleMain else CardBorder, RoundedCornerShape(14.dp))
      .bounceClick() { if (puedeVer) { SoundManager.select(); capIndex.intValue = i } else { SoundManager.tap(); onGoldClick() } }
      .padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
      // An active row shows an icon. Other rows show a one-based number, so i = 0 shows "1".
      Box(Modifier.size(34.dp).clip(CircleShape).background(if (activo) FalalaBlueLight else Color(0xFFF3F4F6)), contentAlignment = Alignment.Center) {
        if (activo) PhosphorIcon("\ue3d0", tint = FalalaBlue, size = 13.sp, filled = true) else Text("${i + 1}", color = TextSecondary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
      }
      Spacer(Modifier.width(12.dp))
      Column(Modifier.weight(1f)) {
        Text(cap.titulo, color = if (activo) FalalaBlue else TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // The duration line appears only for positive minutes.
        if (cap.duracionMin > 0) Text("${cap.duracionMin} min", color = TextSecondary, fontSize = 11.sp)
      }
      // This marks every row when puedeVer is false, matching the tap branch that calls
      // onGoldClick.
      if (!puedeVer) PhosphorIcon("\ue44e", tint = GoldC, size = 14.sp)
    }
  }
}
