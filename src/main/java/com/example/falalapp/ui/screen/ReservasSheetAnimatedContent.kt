/*
 * Renders one section of a reservation form: a single-line link field and a row of three
 * equal-width options that store the chosen reservation method. Both values live in MutableState
 * holders that the caller creates and passes in. The composable reads and writes those holders
 * directly, so any other code reading the same states sees each edit and each selection. Tapping
 * an option plays a selection sound and then stores that option's label. The field colors come
 * from the shared top-level helper at the end of the file.
 */
package com.example.falalapp.ui.screen

import androidx.compose.animation.AnimatedVisibilityScope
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.falalapp.ui.component.bounceClick
import com.example.falalapp.ui.theme.FalalaBlue
import com.example.falalapp.ui.theme.CardBorder
import com.example.falalapp.ui.theme.PurpleMain
import com.example.falalapp.ui.theme.TextSecondary
import com.example.falalapp.util.SoundManager

/**
 * The class holds no state of its own. It only wraps the two caller-owned holders, so the caller
 * decides their initial values and lifetime.
 */
internal class ReservasSheetAnimatedContent(
    private val linkReserva: MutableState<String>,
    private val metodoReserva: MutableState<String>,
) {
    /**
     * Declared as an extension on AnimatedVisibilityScope, so it can only be called where that
     * scope is the receiver, such as inside AnimatedVisibility content. The body shown never uses
     * the receiver.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier,
            horizontalAlignment = Alignment.Start,
        ) {
            // Campo de link de la reserva
            OutlinedTextField(
                value = linkReserva.value,
                onValueChange = { linkReserva.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Link de reserva") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Uri,
                ),
                colors = getCdkFieldColors(),
            )

            // Método de contacto
            Column {
                Text(
                    "Método de reserva", color = TextSecondary,
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each label is both the text shown and the value stored in metodoReserva, so the
                    // match is exact and case-sensitive. A value outside this list, including an
                    // empty one, leaves no option highlighted.
                    for (m in listOf("WhatsApp", "Email", "Link")) {
                        // This is recomputed on every recomposition, so the highlight follows
                        // metodoReserva even when some other code changes the value.
                        val on = metodoReserva.value == m
                        // weight(1f) splits the row's width evenly across the three boxes. clip
                        // comes before background so the fill gets rounded corners. The border
                        // uses the same 10.dp shape. padding comes after the click modifier, so
                        // the 10.dp vertical padding is part of the tappable area. A selected box
                        // gets a PurpleMain border, and an unselected one gets a transparent
                        // border.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (on) Color(0xFFF4F4F4) else Color(0xFFF3F4F6))
                                .border(
                                    width = 1.5.dp,
                                    color = if (on) PurpleMain else Color.Transparent,
                                    shape = RoundedCornerShape(10.dp),
                                )
                                .bounceClick { selectMetodo(m) }
                                .padding(vertical = 10.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The same on flag sets both the text color and the weight, so the
                            // label's look always matches the box's border.
                            Text(
                                m,
                                color = if (on) FalalaBlue else TextSecondary,
                                fontSize = 12.sp,
                                fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Tapping the option that is already selected still plays the sound and writes the same label
     * again.
     */
    private fun selectMetodo(m: String) {
        // The sound plays before the state is written.
        SoundManager.select()
        metodoReserva.value = m
    }
}

/** Colores comunes de los campos del formulario de la tarjeta. */
@Composable
internal fun getCdkFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = FalalaBlue,
    unfocusedBorderColor = CardBorder,
    focusedLabelColor = FalalaBlue,
    cursorColor = FalalaBlue,
)
