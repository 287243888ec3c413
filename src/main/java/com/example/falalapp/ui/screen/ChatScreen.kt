/*
 * Shows the Falali assistant chat as a header row, an optional discovery hint, a message list and
 * an input row, all drawn from the state that ChatViewModel exposes. The screen keeps no message
 * data of its own. It reads messages, input, loading and puedeEnviar from that state and sends
 * every user action back through send, onInputChange and nuevaConversacion. Place cards and
 * category chips are built from untyped maps, so missing or wrongly typed fields fall back to
 * empty text or are skipped instead of failing.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.falalapp.UserProfile
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.component.bounceClick
import com.example.falalapp.ui.theme.BubbleBot
import com.example.falalapp.ui.theme.BubbleUser
import com.example.falalapp.ui.theme.FalalaBlue
import com.example.falalapp.ui.theme.FalalaBlueLight
import com.example.falalapp.ui.theme.SurfaceW
import com.example.falalapp.ui.theme.TextHint
import com.example.falalapp.ui.theme.TextPrimary
import com.example.falalapp.util.SoundManager
import com.google.gson.Gson

/**
 * The same greeting is used for the first-load check and for the new-conversation button, so both
 * start from identical text.
 */
private const val SALUDO = "¡Hola! Soy Falali 👋 Cuéntame qué plan buscas para tus hijos y te muestro lugares."

/**
 * Página 0 del pager: el asistente Falali sobre [ChatViewModel]. Las tarjetas de lugar abren el
 * detalle; "Ver más" y las categorías se envían como mensajes.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChatScreen(
    userProfile: UserProfile,
    onLugarClick: (String) -> Unit,
    onProfileClick: () -> Unit,
    onFeedClick: () -> Unit,
    feedDescubierto: Boolean,
    onMundoClick: () -> Unit,
) {
    // viewModel() scopes the instance to the current ViewModelStoreOwner, so the conversation
    // survives recomposition and configuration changes while that owner lives.
    val vm: ChatViewModel = viewModel()
    // collectAsState recomposes the screen on each new state the view model emits.
    val state by vm.state.collectAsState()
    // One Gson instance is remembered across recompositions and serializes each place map into the
    // json string handed to its card.
    val gson = remember { Gson() }
    val listState = rememberLazyListState()

    // Keyed on vm, so this runs once per view model instance rather than on every recomposition.
    // The hook captures the userProfile object passed in that first composition.
    LaunchedEffect(vm) {
        // La ciudad y la ubicación reciente del perfil van con cada mensaje.
        vm.conUbicacion = { req ->
            userProfile.ciudad?.takeIf { it.isNotBlank() }?.let { req.withCiudad(it) }
            userProfile.location?.let { req.withLocation(it[0], it[1]) }
            req
        }
        // Runs after the hook is assigned in the same coroutine, so the hook is already set when
        // this call starts.
        vm.saludoInicialSiVacio(SALUDO)
    }
    // Keyed on the message count, so the list scrolls only when messages are added or removed, not
    // when one changes. With 5 messages it animates to index 4, and the loading bubble after them
    // is not the target.
    LaunchedEffect(state.messages.size) {
        // The isNotEmpty guard avoids scrolling to index -1 on an empty list.
        if (state.messages.isNotEmpty()) listState.animateScrollToItem(state.messages.size - 1)
    }

    Column(Modifier.fillMaxSize().background(SurfaceW)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Falali", color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f))
            // Plays the tap sound, then restarts the conversation with the same greeting.
            IconButton(onClick = { SoundManager.tap(); vm.nuevaConversacion(SALUDO) }) {
                PhosphorIcon("\ue3d8", contentDescription = "Nueva conversación", tint = FalalaBlue, size = 22.sp)
            }
            // The 999dp radius exceeds any half-height, so the pill ends are fully round. Because
            // bounceClick comes before padding, the tap area includes the padding.
            Box(
                Modifier.clip(RoundedCornerShape(999.dp)).background(FalalaBlueLight)
                    .bounceClick { SoundManager.tab(); onMundoClick() }
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            ) {
                Text("Mundo", color = FalalaBlue, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            IconButton(onClick = { SoundManager.tap(); onProfileClick() }) {
                PhosphorIcon("\ue4c2", contentDescription = "Mi cuenta", tint = FalalaBlue, size = 22.sp)
            }
        }
        // Descubrimiento: hasta que abra Mundo una vez, una pista lo lleva al feed.
        if (!feedDescubierto) {
            Text(
                "Desliza o toca aquí para ver lugares en video →",
                color = FalalaBlue, fontSize = 12.sp,
                modifier = Modifier.fillMaxWidth().background(FalalaBlueLight)
                    .bounceClick { SoundManager.swipe(); onFeedClick() }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }

        // Read once into a local so the key, content type and item lambdas all index the same
        // list.
        val mensajes = state.messages
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keys come from each message's id, so items keep their identity as new messages
            // arrive. contentType uses the subclass simple name (User, Bot, Cards or Categories),
            // so only items of the same kind share layouts.
            items(
                count = mensajes.size,
                key = ItemKeyLookup({ (it as UiMessage).id }, mensajes),
                contentType = ItemContentTypeLookup({ it::class.simpleName }, mensajes),
            ) { i ->
                when (val m = mensajes[i]) {
                    is UiMessage.User -> Burbuja(m.text, mia = true)
                    is UiMessage.Bot -> Burbuja(m.text, mia = false)
                    is UiMessage.Cards -> m.lugares.filterIsInstance<Map<*, *>>().forEach { l ->
                        val img = (l["imagenes"] as? Map<*, *>)?.get("portada") as? String
                        // verificado needs both tipo profesional or servicio and
                        // estado_verificacion aprobado, so an approved place of any other tipo
                        // stays unverified. filterIsInstance drops list entries that are not maps,
                        // and one Cards message can draw several cards inside a single item.
                        val content = LugarCardContent(
                            img = img.orEmpty(),
                            nombre = l["nombre"] as? String ?: "",
                            verificado = (l["tipo"] == "profesional" || l["tipo"] == "servicio") &&
                                l["estado_verificacion"] == "aprobado",
                            ciudad = (l["ubicacion"] as? Map<*, *>)?.get("ciudad") as? String ?: "",
                            desc = l["descripcion_corta"] as? String ?: "",
                            onLugarClick = { SoundManager.tap(); onLugarClick(it) },
                            json = gson.toJson(l),
                            onSend = { vm.send(it) },
                            ctaLabel = "Ver lugar",
                        )
                        // content(this) hands the Card's ColumnScope to the card body, so the body
                        // lays out as the card's own column.
                        Card(
                            Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                            shape = RoundedCornerShape(16.dp),
                            colors = CardDefaults.cardColors(containerColor = SurfaceW),
                            elevation = CardDefaults.cardElevation(2.dp),
                        ) { content(this) }
                    }
                    is UiMessage.Categories -> FlowRow(
                        Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // A category may arrive as a map with nombre or as a bare string, matching
                        // the two shapes of Categoria. Anything else is skipped: return@forEach
                        // moves to the next category and does not leave the FlowRow.
                        m.cats.forEach { c ->
                            val nombre = (c as? Map<*, *>)?.get("nombre") as? String ?: c as? String ?: return@forEach
                            Text(
                                nombre, color = FalalaBlue, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(FalalaBlueLight)
                                    .bounceClick { SoundManager.select(); vm.send(nombre) }
                                    .padding(horizontal = 12.dp, vertical = 6.dp),
                            )
                        }
                    }
                }
            }
            // While loading, an ellipsis bot bubble follows the messages as a separate item
            // without a key.
            if (state.loading) item { Burbuja("…", mia = false) }
        }

        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The field is controlled: each edit goes to onInputChange and appears only after the
            // new state comes back.
            OutlinedTextField(
                value = state.input,
                onValueChange = vm::onInputChange,
                placeholder = { Text("Escribe tu mensaje…", color = TextHint) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(20.dp),
                maxLines = 4,
            )
            Spacer(Modifier.size(6.dp))
            // Sending needs both the view model's flag and non-blank input, so whitespace-only
            // text keeps the button disabled and grey.
            val puede = state.puedeEnviar && state.input.isNotBlank()
            // Sends state.input as read at tap time. This code does not clear the field itself.
            IconButton(onClick = { vm.send(state.input) }, enabled = puede) {
                // The spinner replaces the icon whenever loading is true, whatever the value of
                // puede.
                if (state.loading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                else PhosphorIcon("\ue398", contentDescription = "Enviar",
                    tint = if (puede) FalalaBlue else Color.Gray, size = 22.sp)
            }
        }
    }
}

/**
 * Draws one bubble: the user's own text right-aligned in white on BubbleUser, other text
 * left-aligned on BubbleBot.
 */
@Composable
private fun Burbuja(texto: String, mia: Boolean) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        horizontalArrangement = if (mia) Arrangement.End else Arrangement.Start) {
        // widthIn caps the bubble at 300dp so long text wraps. clip comes before background so the
        // colour is rounded, and padding comes last so it sits inside the coloured area.
        Text(
            texto,
            color = if (mia) Color.White else TextPrimary,
            fontSize = 15.sp,
            modifier = Modifier.widthIn(max = 300.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (mia) BubbleUser else BubbleBot)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }
}
