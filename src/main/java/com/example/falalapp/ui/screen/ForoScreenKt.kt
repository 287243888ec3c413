package com.example.falalapp.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.falalapp.model.Pregunta
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.theme.CardBorder
import com.example.falalapp.ui.theme.FalalaBlue
import com.example.falalapp.ui.theme.FalalaBlueLight
import com.example.falalapp.ui.theme.PurpleMain
import com.example.falalapp.ui.theme.TextHint
import com.example.falalapp.ui.theme.TextPrimary
import com.example.falalapp.ui.theme.TextSecondary
import com.example.falalapp.util.SoundManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * "Todas" must stay first: the question sheet drops index 0, and every other entry is sent to the
 * server as the category value.
 */
private val CATEGORIAS = listOf(
    "Todas", "educacion", "salud", "crianza", "recreacion", "general"
)

// ─────────────────────────────────────────────
// SHEET NUEVA PREGUNTA
// ─────────────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NuevaPreguntaSheet(
    token: String,
    ciudad: String,
    onDismiss: () -> Unit,
    onEnviada: () -> Unit
) {
    // State lives only while the sheet is composed, so reopening it starts with empty text and no
    // error.
    val texto     = remember { mutableStateOf("") }
    // The default has to match an entry in CATEGORIAS, or no chip starts highlighted.
    val categoria = remember { mutableStateOf("general") }
    val enviando  = remember { mutableStateOf(false) }
    val error     = remember { mutableStateOf("") }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor = Color.White
    ) {
        // imePadding comes after the horizontal padding and inside the scroll, so the keyboard
        // inset becomes scrollable space and the button can be scrolled above the keyboard.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .imePadding()
                .padding(bottom = 24.dp)
        ) {
            Text("Haz una pregunta", color = TextPrimary, fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(4.dp))
            Text(
                "La comunidad Falalá y el equipo te ayudarán. Tu pregunta será revisada antes de publicarse.",
                color = TextSecondary, fontSize = 12.sp, lineHeight = 17.sp
            )
            Spacer(Modifier.height(16.dp))

            // Categoría
            Text("Categoría", color = TextPrimary, fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Skips "Todas"
                items(CATEGORIAS.drop(1)) { cat ->
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                if (categoria.value == cat) FalalaBlue
                                else Color.Transparent
                            )
                            .border(1.dp, CardBorder, RoundedCornerShape(10.dp))
                            .clickable { categoria.value = cat }
                            .padding(horizontal = 12.dp, vertical = 7.dp)
                    ) {
                        // Capitalising is for display only. The lowercase value is what gets
                        // stored and sent.
                        Text(
                            cat.replaceFirstChar { it.uppercase() },
                            fontSize = 12.sp,
                            fontWeight = if (categoria.value == cat) FontWeight.Bold else FontWeight.Normal,
                            color = if (categoria.value == cat) Color.White else TextPrimary
                        )
                    }
                }
            }
            Spacer(Modifier.height(14.dp))

            // Texto
            Text("Tu pregunta", color = TextPrimary, fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            OutlinedTextField(
                value = texto.value,
                onValueChange = { if (it.length <= 500) texto.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 100.dp),
                placeholder = {
                    Text(
                        "Ej: ¿A qué edad debería empezar a leerle a mi bebé?",
                        fontSize = 13.sp, color = TextHint
                    )
                },
                maxLines = 6,
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    cursorColor          = PurpleMain,
                    focusedBorderColor   = PurpleMain,
                    unfocusedBorderColor = CardBorder
                )
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Shows the current length against the cap, e.g. "37/500".
                Text("${texto.value.length}/500", fontSize = 10.sp, color = TextHint)
            }

            // A blank error means nothing to show. It is cleared at the start of each send.
            if (error.value.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(error.value, color = Color(0xFFDC2626), fontSize = 12.sp)
            }

            Spacer(Modifier.height(16.dp))

            // enabled already blocks text under 10 characters, and this check also sets the
            // message. The city is added to the body only when not blank, so no empty key is sent.
            // Setting enviando first disables the button, which keeps a second tap from sending
            // twice.
            Button(
                onClick = {
                    if (texto.value.length < 10) {
                        error.value = "La pregunta debe tener al menos 10 caracteres"
                        return@Button
                    }
                    enviando.value = true
                    error.value    = ""
                    SoundManager.send()
                    val body = mutableMapOf(
                        "texto"     to texto.value,
                        "categoria" to categoria.value
                    )
                    if (ciudad.isNotBlank()) body["ciudad"] = ciudad
                    ApiClient.get().enviarPregunta(token, body)
                        .enqueue(object : Callback<Pregunta> {
                            override fun onResponse(
                                call: Call<Pregunta>, response: Response<Pregunta>
                            ) {
                                // Both callbacks clear enviando so the button re-enables after any
                                // outcome. On Android, Retrofit delivers these callbacks on the
                                // main thread, where the state writes belong.
                                enviando.value = false
                                // Any 2xx counts as sent and the returned Pregunta is not read.
                                // Other codes keep the sheet open with a retry message.
                                if (response.isSuccessful) onEnviada()
                                else error.value = "Error al enviar la pregunta. Intenta de nuevo."
                            }
                            // Retrofit also calls this for failures other than lost connectivity,
                            // but the same message is shown for all of them.
                            override fun onFailure(call: Call<Pregunta>, t: Throwable) {
                                enviando.value = false
                                error.value    = "Sin conexión"
                            }
                        })
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = texto.value.length >= 10 && !enviando.value,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = FalalaBlueLight, contentColor = FalalaBlue
                )
            ) {
                // The spinner replaces the label only while a request is in flight.
                if (enviando.value)
                    CircularProgressIndicator(Modifier.size(20.dp),
                        color = FalalaBlue, strokeWidth = 2.dp)
                else
                    Text("Enviar pregunta", fontWeight = FontWeight.Bold, fontSize = 14.sp)
            }
        }
    }
}
