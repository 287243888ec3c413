package com.example.falalapp.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.theme.FalalaBlue
import com.example.falalapp.ui.theme.FalalaBlueLight
import com.example.falalapp.ui.theme.CardBorder
import com.example.falalapp.ui.theme.PurpleMain
import com.example.falalapp.ui.theme.TextPrimary
import com.example.falalapp.ui.theme.TextSecondary
import com.example.falalapp.util.SoundManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// ── Responder sheet (cola de moderación) ────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ResponderSheet(
    preguntaId: Int,
    token: String,
    onDismiss: () -> Unit,
    onEnviada: () -> Unit
) {
    // These values live only while this composable stays in composition. Leaving and reopening
    // starts with empty text and no error.
    var texto       by remember { mutableStateOf("") }
    var enviando    by remember { mutableStateOf(false) }
    var error       by remember { mutableStateOf("") }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor   = Color.White,
        shape            = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
    ) {
        // imePadding sits inside verticalScroll, so the keyboard height becomes extra scrollable
        // space and the field can scroll above the keyboard.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .imePadding()
                .padding(bottom = 24.dp)
        ) {
            Text("Tu respuesta", color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(
                "Comparte tu experiencia con otros padres. El equipo Lunaria la revisará antes de publicarla.",
                color      = TextSecondary,
                fontSize   = 12.sp,
                lineHeight = 17.sp
            )
            Spacer(Modifier.height(14.dp))

            // An edit that would go past 1000 characters is dropped whole, not cut short. A paste
            // that overflows the limit leaves the text as it was.
            OutlinedTextField(
                value         = texto,
                onValueChange = { if (it.length <= 1000) texto = it },
                modifier      = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                placeholder   = { Text("Escribe tu respuesta…", color = TextSecondary) },
                maxLines      = 8,
                shape         = RoundedCornerShape(14.dp),
                colors        = OutlinedTextFieldDefaults.colors(
                    cursorColor          = PurpleMain,
                    focusedBorderColor   = PurpleMain,
                    unfocusedBorderColor = CardBorder
                )
            )
            // An empty string means no error, so the spacer is added only when a message shows.
            if (error.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(error, color = Color(0xFFDC2626), fontSize = 12.sp)
            }
            Spacer(Modifier.height(14.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment   = Alignment.Top
            ) {
                OutlinedButton(
                    onClick  = onDismiss,
                    modifier = Modifier.weight(1f).height(48.dp),
                    shape    = RoundedCornerShape(12.dp)
                ) { Text("Cancelar", fontWeight = FontWeight.SemiBold) }

                // Setting enviando before enqueue disables the button at once, so a second tap
                // cannot send the same answer twice. The blank check repeats the enabled rule and
                // also sets a message.
                Button(
                    onClick  = {
                        if (texto.isBlank()) { error = "Escribe algo antes de enviar"; return@Button }
                        enviando = true; error = ""
                        SoundManager.send()   // sonido al enviar la respuesta
                        ApiClient.get().enviarRespuesta(token, preguntaId, mapOf("texto" to texto))
                            .enqueue(object : Callback<String> {
                                // On Android, Retrofit runs enqueue callbacks on the main thread,
                                // so these Compose state writes need no thread switch. Only a 2xx
                                // status calls onEnviada. Any other status shows its code, e.g.
                                // "No se pudo enviar (500)", and keeps the text for a retry.
                                override fun onResponse(call: Call<String>, response: Response<String>) {
                                    enviando = false
                                    if (response.isSuccessful) onEnviada()
                                    else error = "No se pudo enviar (${response.code()}). Intenta de nuevo."
                                }
                                // Retrofit calls this when no response could be used, such as a
                                // network error. Clearing enviando enables the button again.
                                override fun onFailure(call: Call<String>, t: Throwable) {
                                    enviando = false; error = "Error de conexión. Verifica tu internet."
                                }
                            })
                    },
                    modifier = Modifier.weight(2f).height(48.dp),
                    enabled  = texto.isNotBlank() && !enviando,
                    shape    = RoundedCornerShape(12.dp),
                    colors   = ButtonDefaults.buttonColors(
                        containerColor = FalalaBlueLight,
                        contentColor   = FalalaBlue
                    )
                ) {
                    // The spinner is added before the label, inside the same button, only while a
                    // request is pending.
                    if (enviando) {
                        CircularProgressIndicator(color = FalalaBlue, strokeWidth = 2.5.dp, modifier = Modifier.padding(end = 8.dp).height(14.dp).width(14.dp))
                    }
                    Text(if (enviando) "Enviando···" else "Enviar respuesta", fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
