package com.example.falalapp.ui.screen

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// ── Sheet: nueva pregunta ────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NuevaPreguntaSheet(
    token: String,
    ciudad: String,
    onDismiss: () -> Unit,
    onEnviada: () -> Unit
) {
    var texto      by remember { mutableStateOf("") }
    var categoria  by remember { mutableStateOf("General") }
    var enviando   by remember { mutableStateOf(false) }
    var error      by remember { mutableStateOf("") }
    val context    = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    ModalBottomSheet(
        onDismissRequest   = onDismiss,
        containerColor     = FitzfTokens.colors.bgCard,
        contentColor       = FitzfTokens.colors.textPrimary,
        scrimColor         = Color.Black.copy(alpha = 0.7f)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp)
        ) {
            Text("Nueva pregunta al foro",
                color = FitzfTokens.colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text("¿Qué quieres saber sobre salud, trabajo, finanzas, amistad o amor?",
                color = FitzfTokens.colors.textMuted, fontSize = 12.sp)
            Spacer(Modifier.height(16.dp))

            // ── Categoría ─────────────────────────────
            Text("CATEGORÍA", color = FitzfTokens.colors.textMuted, fontSize = 10.sp, letterSpacing = 1.5.sp)
            Spacer(Modifier.height(8.dp))
            CategoryChipBar(
                selected = categoria,
                onSelect = { categoria = it }
            )
            Spacer(Modifier.height(16.dp))

            // ── Texto de la pregunta ──────────────────
            Text("TU PREGUNTA", color = FitzfTokens.colors.textMuted, fontSize = 10.sp, letterSpacing = 1.5.sp)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value         = texto,
                onValueChange = { texto = it; error = "" },
                placeholder   = {
                    Text("Escribe tu pregunta con claridad para que los demás puedan orientarte mejor…",
                        color = FitzfTokens.colors.textMuted, fontSize = 13.sp)
                },
                modifier      = Modifier.fillMaxWidth().heightIn(min = 110.dp),
                minLines      = 4,
                maxLines      = 7,
                shape         = RoundedCornerShape(14.dp),
                colors        = textFieldColors(),
                textStyle     = androidx.compose.ui.text.TextStyle(color = FitzfTokens.colors.textPrimary, fontSize = 14.sp),
                supportingText = {
                    Text("${texto.length}/300",
                        color = if (texto.length > 300) FitzErrorColor else FitzfTokens.colors.textMuted)
                }
            )

            // ── Error ─────────────────────────────────
            if (error.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text(error, color = FitzErrorColor, fontSize = 12.sp)
            }

            Spacer(Modifier.height(20.dp))

            // ── Botón enviar ──────────────────────────
            Button(
                onClick = {
                    when {
                        // Checked in this order: blank text, then the 300-character limit shown in
                        // the counter, then the login token.
                        texto.isBlank() ->
                            error = "La pregunta no puede estar vacía"
                        // The limit is measured on the untrimmed text, so leading and trailing
                        // spaces count toward the 300.
                        texto.length > 300 ->
                            error = "Máximo 300 caracteres"
                        token.isEmpty() ->
                            error = "Inicia sesión para publicar"
                        else -> {
                            // Set before launching so the button is disabled for the whole
                            // request, since enabled depends on enviando.
                            enviando = true
                            error = ""
                            coroutineScope.launch {
                                // Only the trimmed text is sent.
                                val ok = publicarPregunta(context, token, texto.trim(), categoria)
                                // Reset before branching so the button becomes usable again after
                                // a failed publish.
                                enviando = false
                                if (ok) {
                                    // The sheet is closed before the caller is told the question
                                    // was published.
                                    onDismiss()
                                    onEnviada()
                                } else {
                                    error = "Error al publicar. Intenta de nuevo."
                                }
                            }
                        }
                    }
                },
                enabled  = !enviando && texto.isNotBlank(),
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape    = RoundedCornerShape(12.dp),
                colors   = ButtonDefaults.buttonColors(
                    containerColor = if (enviando || texto.isBlank()) ButtonDisabled else FitzAccent,
                    contentColor   = Color.White
                ),
                interactionSource = remember { MutableInteractionSource() }
            ) {
                // The spinner replaces the label while the request is in flight.
                if (enviando) {
                    CircularProgressIndicator(
                        color    = Color.White,
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("Publicando…")
                } else {
                    Text("Publicar pregunta", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                }
            }
        }
    }
}

/**
 * Devuelve una string relativa: "ahora", "2h", "3d" o "04/03".
 */
private fun foroFormatDate(iso: String?): String {
    // Missing or blank timestamps show no date at all.
    if (iso.isNullOrBlank()) return ""
    return try {
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.getDefault()).apply {
            timeZone = java.util.TimeZone.getTimeZone("UTC")
        }
        // Only the first 19 characters are parsed, so fractional seconds and any zone suffix are
        // dropped and the rest is read as UTC.
        val date = fmt.parse(iso.take(19))!!
        val diff = System.currentTimeMillis() - date.time
        // Integer division rounds down, so a post 59 minutes old gives h = 0 and shows "ahora"; a
        // timestamp in the future gives a negative h and also shows "ahora".
        val h    = diff / 3_600_000
        when {
            h < 1   -> "ahora"
            h < 24  -> "${h}h"
            // Covers 24 to 167 hours, the first week, in whole days: 50 hours gives "2d".
            h < 168 -> "${h / 24}d"
            else    -> java.text.SimpleDateFormat("dd/MM", java.util.Locale.getDefault()).apply {
                timeZone = java.util.TimeZone.getDefault()
            }.format(date)
        }
    } catch (_: Throwable) { "" }
}
