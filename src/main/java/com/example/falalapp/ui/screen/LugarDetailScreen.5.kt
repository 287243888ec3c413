package com.example.falalapp.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.falalapp.UserProfile
import com.example.falalapp.model.VideoComentario
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.theme.Coral
import com.example.falalapp.ui.theme.textHint
import com.example.falalapp.ui.theme.textSecondary
import com.example.falalapp.util.SoundManager
import kotlin.collections.emptyList
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Comments sheet for a photo: loads the comments, lists them and lets a logged-in user post one.
@Composable
private fun ImagenComentariosSheet(
    lugarId: Int,
    imageIndex: Int,
    userProfile: UserProfile?,
    onNuevo: () -> Unit,
    onDismiss: () -> Unit
) {
    // Only a logged-in user with a token gets a header value, prefixed "Bearer ". A null value
    // hides the input row below and shows the login hint instead.
    val token = userProfile?.takeIf { it.isLoggedIn }?.userToken?.let { "Bearer $it" }
    val comentarios = remember { mutableStateOf<List<VideoComentario>>(emptyList()) }
    val texto = remember { mutableStateOf("") }
    val enviando = remember { mutableStateOf(false) }

    // Keyed on imageIndex, so the request re-runs only when the photo index changes, not on every
    // recomposition.
    LaunchedEffect(imageIndex) {
        ApiClient.get()
            .getComentariosImagen(lugarId, imageIndex)
            .enqueue(object : Callback<List<VideoComentario>> {
                override fun onResponse(
                    call: Call<List<VideoComentario>>,
                    response: Response<List<VideoComentario>>
                ) {
                    // A null body on success becomes an empty list. A non-2xx response leaves the
                    // current list untouched.
                    if (response.isSuccessful) comentarios.value = response.body() ?: emptyList()
                }

                // A network failure keeps the current list, so on first load the empty placeholder
                // stays.
                override fun onFailure(call: Call<List<VideoComentario>>, t: Throwable) {}
            })
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding()) {
            Text(
                text = "Comentarios de la foto",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                fontSize = 16.sp, fontWeight = FontWeight.Bold
            )
            HorizontalDivider()

            if (comentarios.value.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxWidth().height(100.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("Sin comentarios aún. ¡Sé el primero!",
                        color = textSecondary, fontSize = 13.sp)
                }
            } else {
                // Height is capped at 300 dp, so long threads scroll inside the sheet instead of
                // growing it.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 300.dp),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // LazyColumn keys must be unique within the list. The server id is used, and
                    // hashCode only when id is null.
                    items(comentarios.value, key = { it.id ?: it.hashCode() }) { c ->
                        ComentarioItemContent(c)
                    }
                }
            }
            HorizontalDivider()

            if (token != null) {
                // imePadding keeps the input row above the soft keyboard while typing.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp).imePadding(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OutlinedTextField(
                        value = texto.value,
                        onValueChange = { if (it.length <= 500) texto.value = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Escribe un comentario…", fontSize = 13.sp) },
                        maxLines = 3,
                        shape = RoundedCornerShape(12.dp)
                    )
                    Spacer(Modifier.width(8.dp))
                    // enviando is set before the request and disables the button, blocking a
                    // second send until one of the callbacks resets it.
                    IconButton(
                        onClick = {
                            enviando.value = true
                            SoundManager.send() // sonido al enviar comentario de imagen
                            ApiClient.get().comentarImagen(token, lugarId, imageIndex,
                                mapOf("texto" to texto.value))
                                .enqueue(object : Callback<VideoComentario> {
                                    override fun onResponse(
                                        call: Call<VideoComentario>,
                                        response: Response<VideoComentario>
                                    ) {
                                        enviando.value = false
                                        val nuevo = response.body()
                                        // Only a successful response with a body appends the
                                        // comment. Otherwise the typed text is kept for a retry.
                                        if (response.isSuccessful && nuevo != null) {
                                            // Assigning a new list, rather than mutating, is what
                                            // lets the state change trigger recomposition. The new
                                            // comment goes at the end.
                                            comentarios.value = comentarios.value + nuevo
                                            texto.value = ""
                                            // Called only after the server confirms the comment.
                                            onNuevo()
                                        }
                                    }

                                    override fun onFailure(call: Call<VideoComentario>, t: Throwable) {
                                        enviando.value = false
                                    }
                                })
                        },
                        enabled = texto.value.isNotBlank() && !enviando.value
                    ) { Icon(Icons.AutoMirrored.Filled.Send, "Enviar", tint = Coral) }
                }
            } else {
                Text("Inicia sesión para comentar",
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    color = textHint, fontSize = 12.sp, textAlign = TextAlign.Center)
            }
        }
    }
}

// ── Item reutilizable de comentario ──────────────────────────────────────────

@Composable
private fun ComentarioItemContent(c: VideoComentario) = Row(verticalAlignment = Alignment.Top) {
    ProfileInitialAvatar(name = c.autorNombre, size = 32)
    Spacer(Modifier.width(10.dp))
    Column {
        Text("@${c.autorNombre}", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Coral)
        // A null comment text is shown as an empty line.
        Text(c.texto ?: "", fontSize = 13.sp)
    }
}
