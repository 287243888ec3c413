/*
 * Draws one place card in Jetpack Compose from the strings and flags passed to the constructor. It
 * shows a fixed-height image header, then a padded text column and a row of two buttons. Nothing
 * is held as state, so each recomposition rebuilds the card from the same constructor values. The
 * buttons hand their results back through the two callbacks: the first passes the stored JSON
 * string and the second passes a fixed text.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.example.falalapp.ui.component.FalalaIcon
import com.example.falalapp.ui.theme.FalalaBlue
import com.example.falalapp.ui.theme.FalalaBlueLight
import com.example.falalapp.ui.theme.PurpleMain
import com.example.falalapp.ui.theme.TextSecondary

// Content of a single place card: image header, name, badges, texts and action buttons.
internal class LugarCardContent(
    private val img: String,
    private val nombre: String,
    private val verificado: Boolean,
    private val ciudad: String,
    private val desc: String,
    private val onLugarClick: (String) -> Unit,
    private val json: String,
    private val onSend: (String) -> Unit,
    private val ctaLabel: String,
) {
    /**
     * As an operator, an instance is called like a function, for example content(scope), inside a
     * composable context; the ColumnScope argument is not used to place children, because the body
     * lays out its own Column.
     */
    @Composable
    operator fun invoke(
        card: ColumnScope,
    ) {
        Column {
            // The header height is fixed at 150dp and filled light grey, so every card keeps the
            // same header height whether or not an image is drawn.
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(150.dp)
                        .background(Color(0xFFF4F4F4)),
                contentAlignment = Alignment.TopStart,
            ) {
                // An empty or whitespace-only URL skips AsyncImage and leaves only the grey box;
                // otherwise Crop scales the image to cover the whole box and trims what overflows.
                if (img.isNotBlank()) {
                    AsyncImage(
                        model = img,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            Column(modifier = Modifier.padding(12.dp)) {
                // Long names are cut to a single line ending in an ellipsis, so the card height
                // does not grow with the name.
                Text(
                    text = nombre,
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                if (verificado) {
                    // Modifier order matters: the first padding adds a top margin outside the
                    // pill, clip and background then paint the rounded fill, and the last padding
                    // adds space inside the coloured area. A 999dp corner radius is larger than
                    // half of any badge height, so both ends are fully round.
                    Row(
                        modifier =
                            Modifier
                                .padding(top = 4.dp)
                                .clip(RoundedCornerShape(999.dp))
                                .background(FalalaBlueLight)
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        FalalaIcon(
                            name = "check",
                            tint = FalalaBlue,
                            size = 11.dp,
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(
                            text = "Verificado",
                            color = FalalaBlue,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // The city line is left out when blank rather than drawn empty, so no stray 2dp
                // gap appears.
                if (ciudad.isNotBlank()) {
                    Text(
                        text = ciudad,
                        modifier = Modifier.padding(top = 2.dp),
                        color = TextSecondary,
                        fontSize = 14.sp,
                    )
                }
                // The description is limited to two lines with an ellipsis, which keeps the
                // buttons at a steady offset for most texts.
                if (desc.isNotBlank()) {
                    Text(
                        text = desc,
                        modifier = Modifier.padding(top = 4.dp),
                        color = TextSecondary,
                        fontSize = 14.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
                Spacer(modifier = Modifier.height(10.dp))
                // Both buttons use weight 1f, so they split the row width left after the 8dp gap
                // equally; for example, a 300dp row gives each button 146dp.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Tapping passes the stored json string unchanged to onLugarClick, while the
                    // visible label comes separately from ctaLabel.
                    Button(
                        onClick = { onLugarClick.invoke(json) },
                        modifier =
                            Modifier
                                .weight(1f)
                                .height(34.dp),
                        shape = RoundedCornerShape(10.dp),
                        colors =
                            ButtonDefaults.buttonColors(
                                containerColor = FalalaBlueLight,
                                contentColor = FalalaBlue,
                            ),
                        contentPadding = PaddingValues(horizontal = 6.dp),
                        content = {
                            Text(ctaLabel)
                        },
                    )
                    // This button sends the literal text "Ver más", the same as its label, to
                    // onSend. No card field goes with it, so the receiver gets the same argument
                    // from every card.
                    OutlinedButton(
                        onClick = { onSend.invoke("Ver más") },
                        modifier =
                            Modifier
                                .weight(1f)
                                .height(34.dp),
                        shape = RoundedCornerShape(10.dp),
                        border = BorderStroke(1.dp, PurpleMain),
                        contentPadding = PaddingValues(horizontal = 6.dp),
                        content = {
                            Text("Ver más")
                        },
                    )
                }
            }
        }
    }
}
