package com.example.falalapp.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.falalapp.model.ForoPregunta
import com.example.falalapp.ui.theme.cardBorder
import com.example.falalapp.ui.theme.falalaBlue
import com.example.falalapp.ui.theme.falalaBlueLight
import com.example.falalapp.ui.theme.textHint
import com.example.falalapp.ui.theme.textPrimary
import com.example.falalapp.ui.theme.textSecondary
import com.example.falalapp.util.SoundManager

// Bottom sheet that shows a community question, its answers, and the button
// that opens the answer form.
@Composable
private fun DetalleSheet(
    pregunta: ForoPregunta,
    token: String?,
    onDismiss: () -> Unit,
    onEnviada: () -> Unit
) {
    // Resets to false whenever DetalleSheet leaves composition, so a reopened question starts
    // without the answer form.
    var showResponder by remember { mutableStateOf(false) }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = Color.White,
        shape = androidx.compose.foundation.shape.RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
    ) {
        // The column scrolls so that long answer lists stay reachable. navigationBarsPadding keeps
        // the content above the system bar, with 24dp added after it.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .navigationBarsPadding()
                .padding(bottom = 24.dp)
        ) {
            Text("Pregunta de la comunidad", color = textHint, fontSize = 11.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(6.dp))
            Text(pregunta.texto, color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold, lineHeight = 24.sp)
            Spacer(Modifier.height(4.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Only a null author falls back to this name, so an empty string would show as
                // empty.
                Text(pregunta.autorNombre ?: "Padre Falalá", color = textSecondary, fontSize = 11.sp)
                if (!pregunta.ciudad.isNullOrBlank()) {
                    Text("·", color = textHint, fontSize = 11.sp)
                    // The !! relies on the isNullOrBlank check just above, so a blank city shows
                    // neither the dot nor the name.
                    Text(pregunta.ciudad!!, color = textSecondary, fontSize = 11.sp)
                }
            }

            val respuestas = pregunta.respuestas
            // A null list and an empty list both show the same placeholder.
            if (respuestas.isNullOrEmpty()) {
                Spacer(Modifier.height(24.dp))
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0xFFFAFAFA))
                        .padding(16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "Aún no hay respuestas.\nSé el primero en ayudar.",
                        color = textSecondary,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 18.sp
                    )
                }
            } else {
                Spacer(Modifier.height(18.dp))
                HorizontalDivider(color = cardBorder)
                Spacer(Modifier.height(10.dp))
                // Pluralises by count, e.g. 1 gives "1 respuesta" and 3 gives "3 respuestas". Zero
                // never reaches here, because empty lists take the placeholder branch.
                Text(
                    "${respuestas.size} respuesta${if (respuestas.size != 1) "s" else ""} de la comunidad",
                    color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(10.dp))
                // A spacer follows every answer, including the last one.
                respuestas.forEach {
                    RespuestaItem(it)
                    Spacer(Modifier.height(10.dp))
                }
            }

            // The answer button appears only when a token is present, and the form below is
            // guarded by the same check.
            if (token != null) {
                Spacer(Modifier.height(20.dp))
                Button(
                    onClick = { SoundManager.select(); showResponder = true },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = falalaBlueLight, contentColor = falalaBlue)
                ) {
                    Icon(Icons.Default.Edit, null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Responder", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }

    // ResponderSheet sits outside the ModalBottomSheet content, so it opens as its own sheet.
    // Re-checking token lets it pass as non-null. On send, the form closes first, then this sheet
    // is dismissed, and only then is onEnviada called.
    if (showResponder && token != null) {
        ResponderSheet(
            preguntaId = pregunta.id,
            token = token,
            onDismiss = { showResponder = false },
            onEnviada = {
                showResponder = false
                onDismiss()
                onEnviada()
            }
        )
    }
}
