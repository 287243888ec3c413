package com.example.falalapp.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.falalapp.ui.component.FalalaIcon
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.component.bounceClick
import com.example.falalapp.ui.theme.getFalalaBlue
import com.example.falalapp.ui.theme.getFalalaBlueLight
import com.example.falalapp.ui.theme.getTextHint
import com.example.falalapp.ui.theme.getTextPrimary
import com.example.falalapp.ui.theme.getTextSecondary
import com.example.falalapp.util.SoundManager

/**
 * Draws the header of a lugar detail item: location, name, verified tag, description, stats, and a
 * two-tab switcher that writes its choice into selectedTab.
 */
@Composable
private fun LazyItemScope.LugarDetailItemContent(ciudad: String, nombre: String, verificado: Boolean, desc: String, zona: String?, rating: Double?, views: Int, clicks: Int, selectedTab: MutableIntState) {
    // clip comes before background so the white fill follows the 28.dp rounded top corners.
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)).background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(8.dp))
                            // Ciudad + zona
                            if (ciudad.isNotBlank()) {
                                Row(
                                    verticalAlignment   = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Start,
                                    modifier            = Modifier.padding(start = 20.dp)
                                ) {
                                    PhosphorIcon(name = "\uE316", tint = getTextHint(), size = 10.sp)
                                    Spacer(Modifier.width(3.dp))
                                    // Only a null zona drops the " · zone" part. For example,
                                    // "Lima" with zona "Centro" gives "Lima · Centro".
                                    Text(
                                        buildString { append(ciudad); if (zona != null) append(" · $zona") },
                                        color = getTextSecondary(), fontSize = 10.sp
                                    )
                                }
                                // This spacer is inside the if, so a blank city leaves no gap
                                // above the name.
                                Spacer(Modifier.height(2.dp))
                            }
                            // Nombre
                            Text(
                                nombre,
                                color      = getTextPrimary(),
                                fontSize   = 22.sp,
                                fontWeight = FontWeight.ExtraBold,
                                lineHeight = 26.sp,
                                modifier   = Modifier.padding(horizontal = 20.dp)
                            )
                            // Tag verificado
                            if (verificado) {
                                // These spacers sit inside their conditions, so a hidden tag or
                                // description adds no space.
                                Spacer(Modifier.height(6.dp))
                                // Modifier order matters here: the first padding is the outer
                                // margin, clip and background draw the pill, and the last padding
                                // insets the content inside it. A 999.dp radius is larger than
                                // half the height, so the ends are fully round.
                                Row(
                                    verticalAlignment   = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Start,
                                    modifier            = Modifier
                                        .padding(horizontal = 20.dp)
                                        .clip(RoundedCornerShape(999.dp))
                                        .background(getFalalaBlueLight())
                                        .padding(horizontal = 10.dp, vertical = 4.dp)
                                ) {
                                    FalalaIcon("check", tint = getFalalaBlue(), size = 13.dp)
                                    Spacer(Modifier.width(5.dp))
                                    Text("Profesional verificado", color = getFalalaBlue(), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                            // Descripcion corta
                            if (desc.isNotBlank()) {
                                Spacer(Modifier.height(4.dp))
                                // The description is capped at two lines and ends with an ellipsis
                                // when it runs longer.
                                Text(
                                    desc,
                                    color      = getTextSecondary(),
                                    fontSize   = 12.sp,
                                    lineHeight = 17.sp,
                                    maxLines   = 2,
                                    overflow   = TextOverflow.Ellipsis,
                                    modifier   = Modifier.padding(horizontal = 20.dp)
                                )
                            }

                            // -- Stats row --
                            Row(
                                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 2.dp),
                                horizontalArrangement = Arrangement.SpaceEvenly,
                                verticalAlignment     = Alignment.CenterVertically
                            ) {
                                // Vistas
                                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement   = Arrangement.Top) {
                                    Text("$views", color = getTextPrimary(), fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                                    Text("Vistas", color = getTextSecondary(), fontSize = 9.sp)
                                }
                                Box(Modifier.width(1.dp).height(24.dp).background(Color(0xFFE5E7EB)))
                                // Contactos
                                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement   = Arrangement.Top) {
                                    Text("$clicks", color = getTextPrimary(), fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                                    Text("Contactos", color = getTextSecondary(), fontSize = 9.sp)
                                }
                                // Rating
                                if (rating != null) {
                                    // The divider is drawn only together with the rating column,
                                    // so no divider is left at the end of the row when rating is
                                    // null.
                                    Box(Modifier.width(1.dp).height(24.dp).background(Color(0xFFE5E7EB)))
                                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement   = Arrangement.Top) {
                                        // format uses the default locale, so a rating of 4.66
                                        // shows as "4.7", or as "4,7" where the locale uses a
                                        // decimal comma.
                                        Text("%.1f".format(rating), color = getTextPrimary(), fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                                        Text("Valoracion", color = getTextSecondary(), fontSize = 9.sp)
                                    }
                                }
                            }

            Column(
                Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The two labels must stay in step with repeat(2) in the indicator row: the index
            // written to selectedTab, 0 or 1, also picks the highlighted indicator segment. Adding
            // a tab means changing both.
            listOf("Fotos y videos", "Info").forEachIndexed { idx, tab ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .bounceClick(pressedScale = 0.96f) {
                            // Plays on every tap, including a tap on the tab that is already
                            // selected.
                            SoundManager.tab()
                            // The state is passed in rather than held here, so the selection lives
                            // outside this composable and every reader of intValue recomposes when
                            // it changes.
                            selectedTab.intValue = idx
                        }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        tab,
                        color = if (selectedTab.intValue == idx) getTextPrimary() else getTextSecondary(),
                        fontSize = 13.sp,
                        fontWeight = if (selectedTab.intValue == idx) FontWeight.SemiBold else FontWeight.Normal
                    )
                }
            }
        }
        // indicador
        Row(
            modifier = Modifier.fillMaxWidth().height(2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Each segment takes the same weight as its tab above, so the highlighted segment sits
            // under the selected label.
            repeat(2) { idx ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(if (selectedTab.intValue == idx) getFalalaBlueLight() else Color(0xFFE5E7EB))
                )
            }
        }
            }
    }
}
