/*
 * Draws the message composer at the bottom of the direct chat. A multi-line text field and a round
 * send button sit in one row, and both read state holders that the caller owns. The field writes
 * typed text into texto. The keyboard's Send key and the button both hand every holder to
 * chatDirectoScreenEnviar, so whatever that routine writes back to texto, enviando or mensajes
 * shows up here on the next recomposition. The button's color, enabled state and content are all
 * derived from texto and enviando on each recomposition.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.falalapp.UserProfile
import com.example.falalapp.model.ChatMensaje
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.theme.CardBorder
import com.example.falalapp.ui.theme.FalalaBlue
import com.example.falalapp.ui.theme.GreenActive
import com.example.falalapp.ui.theme.InputBg
import com.example.falalapp.ui.theme.SurfaceW
import com.example.falalapp.ui.theme.TextHint
import com.example.falalapp.ui.theme.TextPrimary

// Bottom bar of the direct chat: message field plus send button.
@Composable
internal fun ChatDirectoInputBar(
    userProfile: UserProfile,
    lugarId: Int,
    token: String,
    myUserId: String,
    texto: MutableState<String>,
    enviando: MutableState<Boolean>,
    error: MutableState<String>,
    conversacionId: MutableState<String>,
    soyDueno: MutableState<Boolean>,
    lastTimestamp: MutableState<String>,
    mensajes: MutableState<List<ChatMensaje>>,
    placeholder: @Composable () -> Unit
) {
    // The surface's 2dp shadow sets the bar apart from the message list above it.
    Surface(
        color = SurfaceW,
        shadowElevation = 2.dp
    ) {
        // The modifier chain is built first and then passed as this into Row. The system-bar and
        // keyboard insets are applied before the fixed 12dp horizontal and 10dp vertical padding,
        // so the row stays above the navigation bar and the on-screen keyboard.
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .imePadding()
            .padding(12.dp, 10.dp)
            .run {
                // Children are spaced 8dp apart and centered vertically, so a single-line field
                // lines up with the middle of the 48dp button.
                Row(
                    modifier = this,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {

                    // The change handler is remembered with no keys, so it is created once and
                    // keeps the texto holder from the first composition. The caller must pass the
                    // same holder instance on later compositions. weight(1f) gives the field all
                    // the width left after the button and the spacing.
                    OutlinedTextField(
                        value = texto.value, onValueChange = remember<(String) -> Unit> {
                            {
                                // Messages are capped at 1000 characters
                                if (it.length <= 1000) {
                                    // An edit that would exceed the cap is dropped whole, not
                                    // truncated. For example, pasting 5 characters into 998 would
                                    // give 1003, so the field keeps its 998 characters.
                                    texto.value = it
                                }
                            }
                        }, modifier = Modifier.weight(1f),
                        textStyle = TextStyle(
                            fontSize = 16.sp,
                            lineHeight = 21.sp
                        ),
                        placeholder = placeholder,
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Sentences,
                            imeAction = ImeAction.Send
                        ), keyboardActions = KeyboardActions(
                            onSend = remember<KeyboardActionScope.() -> Unit>(
                                userProfile, lugarId, token, myUserId
                            ) {
                                {
                                    // This lambda is rebuilt only when userProfile, lugarId, token
                                    // or myUserId changes. The state holders are captured when it
                                    // is built.
                                    chatDirectoScreenEnviar(
                                        userProfile, lugarId, token, texto, enviando,
                                        error, conversacionId, myUserId, soyDueno, lastTimestamp, mensajes
                                    )
                                }
                            }
                        ),
                        singleLine = false, maxLines = 4,
                        shape = RoundedCornerShape(24.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = TextPrimary,
                            unfocusedTextColor = TextPrimary,
                            focusedContainerColor = InputBg,
                            unfocusedContainerColor = InputBg,
                            cursorColor = FalalaBlue,
                            focusedBorderColor = FalalaBlue,
                            unfocusedBorderColor = CardBorder
                        )
                    )
                    // Sending is allowed only when the text has a non-whitespace character and no
                    // send is already running. "   " blocks sending, and so does enviando being
                    // true.
                    val puedeEnviar =
                        texto.value.isNotBlank() && !enviando.value
                    // The background depends only on whether the text is blank, not on enviando.
                    // While a send is running, the button stays green even though it is disabled.
                    val botonModifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(50))
                        .background(
                            if (texto.value.isNotBlank())
                                GreenActive
                            else
                                CardBorder
                        )
                    // The click handler uses the same four remember keys as the keyboard action,
                    // so both paths call the send routine with identical arguments.
                    IconButton(
                        onClick = remember(userProfile, lugarId, token, myUserId) {
                            {
                                chatDirectoScreenEnviar(
                                    userProfile,
                                    lugarId,
                                    token,
                                    texto,
                                    enviando,
                                    error,
                                    conversacionId,
                                    myUserId,
                                    soyDueno,
                                    lastTimestamp,
                                    mensajes
                                )
                            }
                        },
                        modifier = botonModifier,
                        enabled = puedeEnviar
                    ) {
                        // While enviando is true, a 20dp white spinner replaces the icon. It stays
                        // visible against the green background.
                        if (enviando.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = Color.White,
                                strokeWidth = 2.dp
                            )
                        } else {
                            // The icon tint follows the same blank check as the background: white
                            // on green when there is text, the hint color on the border color when
                            // there is none.
                            PhosphorIcon(
                                "\ue398",
                                tint = if (texto.value.isNotBlank()) Color.White else TextHint
                            )
                        }
                    }
                }
            }
    }
}
