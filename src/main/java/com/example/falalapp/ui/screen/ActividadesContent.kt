/*
 * Builds the body of an activities card as a composable lambda with a ColumnScope receiver, so a
 * caller can run it as column content. It shows a header, then one rounded grey row for each
 * string in the list, and each row has a blue circular icon badge and the text. An empty list
 * leaves only the header and its 14dp gap.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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

import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.theme.FalalaBlue
import com.example.falalapp.ui.theme.TextPrimary

/** Contenido de la tarjeta de actividades: cabecera y una fila por actividad. */
fun ActividadesContent(actividades: List<String>): @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        InfoCardHeader("\ue6a2", "¿Qué puedes hacer aquí?")
        Spacer(Modifier.height(14.dp))
        // Spacers go only between rows, so n activities get n-1 gaps of 6dp; three items get two
        // gaps, 12dp in total.
        actividades.forEachIndexed { index, actividad ->
            if (index > 0) Spacer(Modifier.height(6.dp))
            // Clip comes before background so the F4F4F4 fill follows the 12dp rounded corners,
            // and padding comes last so it sits inside the filled area.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFFF4F4F4))
                    .padding(horizontal = 14.dp, vertical = 13.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The 28dp box is clipped to a circle before its FalalaBlue fill, and the white
                // glyph is centred inside it.
                Box(modifier = Modifier.size(28.dp).clip(CircleShape).background(FalalaBlue), contentAlignment = Alignment.Center) {
                    PhosphorIcon(code = "\ue3d0", color = Color.White, fontSize = 12.sp)
                }
                Spacer(Modifier.width(10.dp))
                // No maxLines is set, so a long activity name wraps within the width the row has
                // left, and the badge stays vertically centred beside it.
                Text(text = actividad, color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
