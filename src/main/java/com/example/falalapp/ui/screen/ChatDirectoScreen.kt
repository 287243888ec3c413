/*
 * Shows a one-to-one chat tied to a place: it loads the history, keeps it current and sends new
 * messages through the ApiClient service. On start the screen either reads the messages of a known
 * conversation id or looks the conversation up by place, and that lookup also decides whether the
 * current user is the owner. The owner flag then picks between the owner and visitor endpoints for
 * every read and send. New messages come from a ten-second poll and from AppState.incomingChat
 * signals; both fetch only messages after the last known createdAt and drop ids already shown.
 * Sending goes through chatDirectoScreenEnviar, which writes the same MutableState holders the
 * screen reads, so a first message creates the conversation and starts the poll.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.falalapp.AppState
import com.example.falalapp.UserProfile
import com.example.falalapp.model.ChatMensaje
import com.example.falalapp.network.ApiClient
import com.example.falalapp.network.FalalaApiService
import com.example.falalapp.ui.component.IconBadge
import com.example.falalapp.ui.theme.*
import com.example.falalapp.util.SoundManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import kotlinx.coroutines.flow.first
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * One Gson instance shared by every parse in this file, both for the message list and for the
 * single message returned when a conversation is started.
 */
private val cdoGson    = Gson()
/**
 * A TypeToken keeps the generic element type, so Gson builds ChatMensaje objects instead of raw
 * maps when it parses the "mensajes" array.
 */
private val cdoMsgListType: Type = object : TypeToken<List<ChatMensaje>>() {}.type

// ─── Chat P2P por lugar ───────────────────────────────────────────────────────

@Composable
fun ChatDirectoScreen(
    userProfile:       UserProfile,
    lugarId:           Int,
    lugarNombre:       String,
    conversacionIdInicial: String? = null,
    soyDuenoInicial:   Boolean     = false,
    parentNombre:      String?     = null,
    onBack:            () -> Unit
) {
    // The token is sent with the Bearer prefix on every request in this screen and in
    // chatDirectoScreenEnviar.
    val token = "Bearer ${userProfile.getUserToken()}"
    // A missing user id becomes "", and ownership is later decided by comparing ownerUserId with
    // this value.
    val myUserId = userProfile.getUserId() ?: ""
    val scope     = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // A blank id passed in is stored as "", so every later check only needs isBlank and not a null
    // test.
    val conversacionIdState = remember { mutableStateOf(conversacionIdInicial?.takeIf { it.isNotBlank() } ?: "") }
    // These holders are kept as MutableState objects and not only as delegates, because
    // chatDirectoScreenEnviar takes them as arguments and writes them from its network callbacks.
    val mensajesState       = remember { mutableStateOf<List<ChatMensaje>>(emptyList()) }
    val textoState          = remember { mutableStateOf("") }
    val enviandoState       = remember { mutableStateOf(false) }
    val errorState          = remember { mutableStateOf("") }
    val lastTimestampState  = remember { mutableStateOf("") }
    val soyDuenoState       = remember { mutableStateOf(soyDuenoInicial) }
    var conversacionId  by conversacionIdState
    var mensajes        by mensajesState
    // Stays true until the first scroll to the bottom has happened; while true the list is drawn
    // fully transparent.
    var primeraVez      by remember { mutableStateOf(true) }
    var texto           by textoState
    var enviando        by enviandoState
    var error           by errorState
    var lastTimestamp   by lastTimestampState
    var soyDueno        by soyDuenoState
    // Starts true, so the spinner shows until the first load callback sets it to false, whether
    // that load succeeds or fails.
    var cargando        by remember { mutableStateOf(true) }
    var menuExpanded   by remember { mutableStateOf(false) }
    var confirmarBorrar by remember { mutableStateOf(false) }

    // Notificar al AppState que estamos en esta conversación
    DisposableEffect(lugarId) {
        // The place id is published as a string because incoming-chat signals are compared against
        // lugarId.toString(); the returned ActiveChatLugarDisposable supplies the dispose step
        // when lugarId changes or the screen leaves.
        AppState.activeChatLugarId = lugarId.toString()
        ActiveChatLugarDisposable()
    }

    @Suppress("UNCHECKED_CAST")
    fun parseMensajes(raw: Map<String, Any>?): List<ChatMensaje> {
        // A null body or a missing "mensajes" key yields an empty list rather than an error.
        if (raw == null) return emptyList()
        val arr = raw["mensajes"] ?: return emptyList()
        // Gson has already turned the body into nested maps and lists, so the value is written
        // back to JSON and read again with the typed list; any parse exception also gives an empty
        // list.
        return try { cdoGson.fromJson(cdoGson.toJson(arr), cdoMsgListType) ?: emptyList() } catch (_: Exception) { emptyList() }
    }

    // Cargar mensajes de una conversación conocida
    fun cargarMensajesDirecto(convId: String) {
        // Passing null as the since value asks for the full history, and the owner flag chooses
        // the owner or visitor endpoint.
        val req = if (soyDueno) ApiClient.get().chatMensajesDueno(token, convId, null)
                  else          ApiClient.get().chatMensajes(token, convId, null)
        req.enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(c: Call<Map<String, Any>>, r: Response<Map<String, Any>>) {
                // The spinner is cleared before parsing, so an empty or unreadable body still ends
                // on the empty view instead of a spinner that never stops.
                cargando = false
                val msgs = parseMensajes(r.body())
                // The last message's createdAt becomes the cursor for polling; an empty list
                // leaves the previous cursor as it is.
                if (msgs.isNotEmpty()) lastTimestamp = msgs.last().createdAt ?: ""
                mensajes = msgs
            }
            override fun onFailure(c: Call<Map<String, Any>>, t: Throwable) { cargando = false }
        })
    }

    // Buscar la conversación por lugar
    fun cargarConversacion() {
        // Used only when no conversation id is known: it looks up the conversation for this place,
        // which gives the id, the owner and the first page of messages.
        ApiClient.get().chatBuscar(token, lugarId)
            .enqueue(object : Callback<Map<String, Any>> {
                override fun onResponse(c: Call<Map<String, Any>>, r: Response<Map<String, Any>>) {
                    cargando = false
                    // A null body or a missing "conversacion" map leaves conversacionId blank, so
                    // the screen shows the start-conversation view and the poll loop never begins.
                    val body = r.body() ?: return
                    @Suppress("UNCHECKED_CAST")
                    val conv = body["conversacion"] as? Map<String, Any> ?: return
                    conversacionId  = conv["id"]?.toString() ?: ""
                    // Example: ownerUserId 42 read as "42" and myUserId "42" make this user the
                    // owner, so later calls go to the owner endpoints and their own messages are
                    // the ones with deDueno set.
                    soyDueno        = conv["ownerUserId"]?.toString() == myUserId
                    // The messages come from the same body as the conversation, so no second
                    // request is needed.
                    val msgs = parseMensajes(body)
                    if (msgs.isNotEmpty()) lastTimestamp = msgs.last().createdAt ?: ""
                    mensajes = msgs
                }
                override fun onFailure(c: Call<Map<String, Any>>, t: Throwable) { cargando = false }
            })
    }

    // Pedir los mensajes nuevos desde el último timestamp conocido
    fun pollMensajes() {
        // Nothing is polled until a conversation exists, whether it comes from the lookup or from
        // the first sent message.
        if (conversacionId.isBlank()) return
        val service: FalalaApiService = ApiClient.get()
        // A blank cursor becomes null, which asks the server for the full history instead of
        // sending an empty since parameter.
        val since = lastTimestamp.takeIf { it.isNotBlank() }
        val call = if (soyDueno) service.chatMensajesDueno(token, conversacionId, since)
                   else          service.chatMensajes(token, conversacionId, since)
        call.enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(c: Call<Map<String, Any>>, r: Response<Map<String, Any>>) {
                val nuevos = parseMensajes(r.body())
                if (nuevos.isNotEmpty()) {
                    // Dedup por id
                    val idsExistentes = mensajes.mapNotNull { it.id }.toSet()
                    // Messages without an id cannot be matched and are always appended. Example: a
                    // shown list with ids 5 and 6 and a reply with ids 6 and 7 appends only 7.
                    val deduped = nuevos.filter { m -> val id = m.id; id == null || id !in idsExistentes }
                    if (deduped.isNotEmpty()) {
                        // The cursor moves only when something new was added; if the last new
                        // message has no createdAt, the old cursor is kept.
                        lastTimestamp = deduped.last().createdAt ?: lastTimestamp
                        mensajes = mensajes + deduped
                    }
                }
            }
            // Failed polls are ignored; the next tick or incoming signal simply tries again from
            // the same cursor.
            override fun onFailure(c: Call<Map<String, Any>>, t: Throwable) { }
        })
    }

    // Hides the conversation for this user through chatArchivar and leaves the screen only when
    // the server accepts it; a failure stays on the screen and shows the message in error.
    fun archivar() {
        // With no conversation there is nothing to archive, so it just goes back.
        if (conversacionId.isBlank()) { onBack(); return }
        ApiClient.get().chatArchivar(token, conversacionId).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(c: Call<Map<String, Any>>, r: Response<Map<String, Any>>) { if (r.isSuccessful) onBack() else error = "No se pudo eliminar" }
            override fun onFailure(c: Call<Map<String, Any>>, t: Throwable) { error = "Sin conexión" }
        })
    }

    // Cargar conversación inicial
    LaunchedEffect(Unit) {
        // Reads the value once at first composition: a known id loads its messages directly,
        // otherwise the place lookup runs.
        if (conversacionId.isNotBlank()) {
            // Ya tenemos el chatId — cargar mensajes directamente
            cargarMensajesDirecto(conversacionId)
        } else {
            cargarConversacion()
        }
    }

    // ── Avisos de chat entrante ───────────────────────────────────────────────
    LaunchedEffect(Unit) {
        // Each place id emitted by AppState.incomingChat that matches this screen starts an
        // immediate poll instead of waiting for the next ten-second tick.
        AppState.incomingChat.collect { incomingLugarId ->
            if (incomingLugarId == lugarId.toString()) pollMensajes()
        }
    }

    // ── Polling (cada 10s) ───────────────────────────────────────────────────
    LaunchedEffect(conversacionId) {
        // Keyed on the id, so the loop starts once the id goes from blank to real, either after
        // the lookup or after the first send, and it is cancelled when the screen leaves
        // composition.
        if (conversacionId.isBlank()) return@LaunchedEffect
        while (true) {
            // The delay comes first, so the first poll runs ten seconds after the loop starts and
            // not at once.
            kotlinx.coroutines.delay(10_000)
            pollMensajes()
        }
    }

    // Auto-scroll
    LaunchedEffect(mensajes.size) {
        // Runs each time the message count changes; an empty list has no item to scroll to.
        if (mensajes.isEmpty()) return@LaunchedEffect
        // Waits until the LazyColumn has laid out at least one item, because scrolling before
        // layout has nothing to scroll to.
        snapshotFlow { listState.layoutInfo.totalItemsCount }.first { it > 0 }
        // The first time jumps to the bottom without animation and then clears primeraVez, which
        // makes the list visible; later additions animate to the newest message.
        if (!primeraVez) listState.animateScrollToItem(mensajes.size - 1)
        else { listState.scrollToItem(mensajes.size - 1); primeraVez = false }
    }

    // Diálogo de confirmación para eliminar
    if (confirmarBorrar) {
        // The dialog is drawn only while confirmarBorrar is true; confirming closes it and calls
        // archivar.
        AlertDialog(
            onDismissRequest = { confirmarBorrar = false },
            title = { Text("Eliminar conversación", fontWeight = FontWeight.Bold, color = TextPrimary) },
            text  = { Text("Se ocultará esta conversación. La otra parte conserva sus mensajes.", color = TextSecondary, fontSize = 14.sp) },
            confirmButton = {
                TextButton(onClick = {
                    SoundManager.tap()
                    confirmarBorrar = false
                    archivar()
                }) { Text("Eliminar", color = RedDanger, fontWeight = FontWeight.SemiBold) }
            },
            dismissButton = {
                TextButton(onClick = { SoundManager.tap(); confirmarBorrar = false }) {
                    // Cancelling only closes the dialog and keeps the conversation.
                    Text("Cancelar", color = TextSecondary)
                }
            }
        )
    }

    // Helper para enviar mensaje
    fun enviar() = chatDirectoScreenEnviar(
        userProfile, lugarId, token, textoState, enviandoState, errorState, conversacionIdState,
        myUserId, soyDuenoState, lastTimestampState, mensajesState
    )

    // The error text is shown both above the input bar and at the top of the content area, and it
    // is cleared by the next send attempt.
    Scaffold(
        topBar = {
            Surface(color = WhiteCard, shadowElevation = 1.dp) {
                Column(
                    Modifier.fillMaxWidth()
                        .background(Brush.horizontalGradient(listOf(FalalaBlue, FalalaBlueMuted)))
                        .padding(horizontal = 6.dp, vertical = 6.dp),
                    verticalArrangement = Arrangement.Center
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = { SoundManager.tap(); onBack() }) {
                            Icon(Icons.Filled.ArrowBack, "Regresar", tint = WhiteCard)
                        }
                        // Nombre del lugar (ocupa el espacio restante)
                        Column(modifier = Modifier.weight(1f).padding(horizontal = 4.dp)) {
                            // A non-blank parentNombre takes the title and moves lugarNombre into
                            // the subtitle; otherwise the place name is the title.
                            Text(
                                text       = parentNombre?.takeIf { it.isNotBlank() } ?: lugarNombre,
                                color      = WhiteCard,
                                fontWeight = FontWeight.Bold,
                                fontSize   = 15.sp,
                                maxLines   = 1
                            )
                            if (!parentNombre.isNullOrBlank()) {
                                Text("$lugarNombre · en línea", color = WhiteCard.copy(alpha = 0.85f), fontSize = 11.sp)
                            } else {
                                Text("Chat privado · en línea", color = WhiteCard.copy(alpha = 0.85f), fontSize = 11.sp)
                            }
                        }
                        // Menú desplegable con la opción de Eliminar
                        Box {
                            // The menu only opens the confirmation dialog; the delete happens in
                            // archivar after the user confirms.
                            IconButton(onClick = { menuExpanded = true }) {
                                Icon(Icons.Filled.MoreVert, contentDescription = "Opciones de la conversación", tint = WhiteCard)
                            }
                            DropdownMenu(
                                expanded         = menuExpanded,
                                onDismissRequest = { menuExpanded = false },
                                modifier         = Modifier.background(WhiteCard)
                            ) {
                                DropdownMenuItem(
                                    text        = { Text("Eliminar conversación", color = RedDanger, fontSize = 14.sp) },
                                    onClick     = {
                                        SoundManager.tap()
                                        menuExpanded = false
                                        confirmarBorrar = true
                                    },
                                    leadingIcon = { Icon(Icons.Filled.DeleteOutline, null, tint = RedDanger) }
                                )
                            }
                        }
                    }
                }
            }
        },
        bottomBar = {
            Surface(color = WhiteCard, shadowElevation = 4.dp) {
                // Insets for the navigation bar and the keyboard keep the input row above the
                // on-screen keyboard.
                Column(Modifier.fillMaxWidth().navigationBarsPadding().imePadding()) {
                    if (error.isNotBlank()) {
                        Text(error, color = RedDanger, fontSize = 12.sp,
                            modifier = Modifier.fillMaxWidth()
                                .background(Color(0xFFFFF3F3))
                                .padding(horizontal = 16.dp, vertical = 6.dp))
                    }
                    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // singleLine keeps the message to one line, and the field is cleared while
                        // sending and refilled with the text if the send fails.
                        OutlinedTextField(
                            value = texto, onValueChange = { texto = it },
                            placeholder = { Text("Mensaje…", color = TextHint) },
                            modifier = Modifier.weight(1f), shape = RoundedCornerShape(32.dp), singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedContainerColor   = BgLight, unfocusedContainerColor = BgLight,
                                focusedBorderColor      = BorderField, unfocusedBorderColor = BorderField,
                                focusedTextColor        = TextPrimary, unfocusedTextColor    = TextPrimary,
                                focusedPlaceholderColor = TextHint, unfocusedPlaceholderColor = TextHint
                            )
                        )
                        Spacer(Modifier.width(8.dp))
                        // The button stays clickable while a send is running; it is only dimmed,
                        // and the enviando check in chatDirectoScreenEnviar ignores repeated taps.
                        FloatingActionButton(
                            onClick = { enviar(); SoundManager.tap() },
                            shape = CircleShape,
                            containerColor = if (enviando) FalalaBlue.copy(alpha = 0.6f) else FalalaBlue,
                            contentColor = WhiteCard,
                            modifier = Modifier.size(46.dp)
                        ) {
                            Icon(Icons.AutoMirrored.Filled.Send, "Enviar", modifier = Modifier.size(20.dp))
                        }
                    }
                }
            }
        },
        containerColor = BgLight
    ) { innerPadding ->
        Column(
            Modifier.fillMaxSize().padding(innerPadding),
            verticalArrangement   = Arrangement.Top,
            horizontalAlignment   = Alignment.Start
        ) {
            if (error.isNotBlank()) {
                Text(error, color = RedDanger, fontSize = 12.sp,
                    modifier = Modifier.fillMaxWidth().background(Color(0xFFFFF1F2)).padding(horizontal = 16.dp, vertical = 6.dp))
            }

            when {
                // The order matters: the spinner wins while loading, the invitation shows only
                // when there are no messages and no conversation yet, and an existing conversation
                // with no messages shows an empty list.
                cargando -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = FalalaBlue)
                }
                mensajes.isEmpty() && conversacionId.isBlank() -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Column(Modifier.padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        // The empty-state badge uses the "chat" palette and a fixed glyph string.
                        IconBadge(
                            icon      = "\ue168",
                            size      = 80.dp,
                            fontSize  = 36.sp,
                            corner    = 26.dp,
                            elevation = 5.dp,
                            palette   = "chat"
                        )
                        Spacer(Modifier.height(16.dp))
                        Text("Inicia la conversación", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(6.dp))
                        Text("con $lugarNombre", color = TextSecondary, fontSize = 14.sp)
                    }
                }
                else -> LazyColumn(
                    state = listState,
                    modifier = Modifier.weight(1f).fillMaxWidth().graphicsLayer { alpha = if (primeraVez) 0f else 1f },
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp),
                    reverseLayout = false,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Keys fall back from id to createdAt to text plus list position, so messages
                    // that the server has not given an id still get a key.
                    items(
                        mensajes,
                        key = { // Si no hay id, usar createdAt o texto + índice
                            it.id ?: it.createdAt ?: ((it.texto ?: "") + mensajes.indexOf(it))
                        }
                    ) { msg ->
                        CDoBurbuja(msg, esMio = isMsgFromMe(msg, soyDueno))
                    }
                }
            }
        }
    }
}

// Sends the field's text: the first message starts the conversation, later ones are sent, or
// answered as the owner. Shared by the screen and ChatDirectoInputBar.
internal fun chatDirectoScreenEnviar(
    userProfile: UserProfile,
    lugarId: Int,
    token: String,
    textoState: MutableState<String>,
    enviandoState: MutableState<Boolean>,
    errorState: MutableState<String>,
    conversacionIdState: MutableState<String>,
    myUserId: String,
    soyDuenoState: MutableState<Boolean>,
    lastTimestampState: MutableState<String>,
    mensajesState: MutableState<List<ChatMensaje>>
) {
    // The delegates read and write the caller's MutableState holders, so every change made here,
    // including the ones from later callbacks, recomposes the screen.
    var texto by textoState
    var enviando by enviandoState
    var error by errorState
    var conversacionId by conversacionIdState
    var soyDueno by soyDuenoState
    var lastTimestamp by lastTimestampState
    var mensajes by mensajesState
    // The text is trimmed before sending, and a blank result or a send already running makes the
    // call do nothing.
    val msg = texto.trim()
    if (msg.isBlank() || enviando) return
    SoundManager.send()
    // The field is cleared and enviando set before the request, so a second tap returns early
    // until a callback resets enviando.
    texto = ""; enviando = true; error = ""

    // The session id is sent only when a new conversation is started.
    val sessionId = userProfile.getOrCreateSessionId()

    // With no conversation yet, the first message goes through chatIniciar, which creates the
    // conversation and stores the message in one request.
    if (conversacionId.isBlank()) {
        val iniciarReq = mapOf(
            "lugarId"   to lugarId,
            "texto"     to msg,
            "sessionId" to sessionId
        )
        ApiClient.get().chatIniciar(token, iniciarReq).enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(c: Call<Map<String, Any>>, r: Response<Map<String, Any>>) {
                // The error body is read only for failed responses, and only to match the server
                // texts below.
                val body = if (!r.isSuccessful) r.errorBody()?.string() ?: "" else ""
                enviando = false
                if (r.isSuccessful) {
                    // A successful response with no body ends here with enviando already cleared,
                    // the text not restored and no message added.
                    val data = r.body() ?: return
                    @Suppress("UNCHECKED_CAST")
                    val conv = data["conversacion"] as? Map<String, Any>
                    // Setting the id here restarts the polling LaunchedEffect in the screen,
                    // because that effect is keyed on conversacionId.
                    conversacionId = conv?.get("id")?.toString() ?: ""
                    // Ownership is worked out again from the new conversation, so later sends pick
                    // the owner or visitor endpoint correctly.
                    soyDueno       = conv?.get("ownerUserId")?.toString() == myUserId
                    @Suppress("UNCHECKED_CAST")
                    val m = try { cdoGson.fromJson(cdoGson.toJson(data["mensaje"]), ChatMensaje::class.java) } catch (_: Exception) { null }
                    if (m != null) { lastTimestamp = m.createdAt ?: ""; mensajes = mensajes + m }
                } else {
                    // The trimmed text is put back into the field, so the user can retry without
                    // typing it again.
                    texto = msg
                    error = when {
                        // Server texts are matched by substring, and any other failure shows the
                        // HTTP code, for example "Error al enviar (500)".
                        body.contains("propia tarjeta") -> "Este es tu lugar. Revisa 'Mensajes recibidos'."
                        body.contains("no tiene dueño")  -> "Este lugar aún no tiene dueño registrado."
                        else -> "Error al enviar (${r.code()})"
                    }
                }
            }
            override fun onFailure(c: Call<Map<String, Any>>, t: Throwable) { enviando = false; texto = msg; error = "Sin conexión" }
        })
    } else {
        val sendReq = mapOf("texto" to msg)
        // Owners answer through chatResponder and visitors through chatEnviarMensaje, both with a
        // body that holds only the text.
        val enviarCall = if (soyDueno) ApiClient.get().chatResponder(token, conversacionId, sendReq)
                         else          ApiClient.get().chatEnviarMensaje(token, conversacionId, sendReq)
        enviarCall.enqueue(object : Callback<ChatMensaje> {
            override fun onResponse(c: Call<ChatMensaje>, r: Response<ChatMensaje>) {
                enviando = false
                if (r.isSuccessful) {
                    val m = r.body() ?: return
                    // The sent message moves the poll cursor forward, so the next poll does not
                    // ask again for messages up to and including this one.
                    lastTimestamp = m.createdAt ?: lastTimestamp
                    mensajes = mensajes + m
                } else {
                    // Revertir el texto y mostrar error
                    texto = msg
                    error = "Error al enviar (${r.code()})"
                }
            }
            // A network failure also restores the text and shows "Sin conexión".
            override fun onFailure(c: Call<ChatMensaje>, t: Throwable) { enviando = false; texto = msg; error = "Sin conexión" }
        })
    }
}

/**
 * A message is the user's own when its owner flag matches the user's role: for an owner, messages
 * with deDueno set; for a visitor, the others.
 */
private fun isMsgFromMe(msg: ChatMensaje, soyDueno: Boolean): Boolean = msg.deDueno == soyDueno

// ── Burbuja de mensaje ────────────────────────────────────────────────────────

@Composable
private fun CDoBurbuja(msg: ChatMensaje, esMio: Boolean) {
    // The user's own bubbles get the light blue fill and blue text; the other side uses BubbleBot
    // and the primary text color.
    val bgColor  = if (esMio) FalalaBlueLight else BubbleBot
    val txtColor = if (esMio) FalalaBlue       else TextPrimary
    val timeCol  = if (esMio) FalalaBlue.copy(alpha = 0.7f) else TextSecondary
    // The small 4 dp corner points toward the sender's side: top-end for the user's own messages
    // and top-start for the other side.
    val shape    = if (esMio)
        RoundedCornerShape(topStart = 18.dp, topEnd = 4.dp, bottomEnd = 18.dp, bottomStart = 18.dp)
    else
        RoundedCornerShape(topStart = 4.dp, topEnd = 18.dp, bottomEnd = 18.dp, bottomStart = 18.dp)
    // Filling the width lets the arrangement push the user's own bubbles to the right and the
    // other side's to the left.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (esMio) Arrangement.End else Arrangement.Start,
        verticalAlignment     = Alignment.Top
    ) {
        // Bubbles grow with their text but never wider than 300 dp.
        Column(
            modifier = Modifier.widthIn(max = 300.dp).clip(shape).background(bgColor)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A null text shows an empty bubble that still has its time.
            Text(msg.texto ?: "", color = txtColor, fontSize = 16.sp, lineHeight = 23.sp)
            Spacer(Modifier.height(5.dp))
            // The time is aligned to the bubble's end edge, under the text.
            Text(formatMsgTime(msg.createdAt), modifier = Modifier.align(Alignment.End), color = timeCol, fontSize = 11.sp)
        }
    }
}

/**
 * Turns a server timestamp into a local clock time, and returns "" when there is no timestamp.
 */
private fun formatMsgTime(iso: String?): String {
    if (iso.isNullOrBlank()) return ""
    return try {
        // Parsear ISO como UTC (Z implícito), mostrar en hora local del dispositivo
        val parser = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.getDefault())
        parser.timeZone = java.util.TimeZone.getTimeZone("UTC")
        // The output uses a twelve-hour clock with an AM/PM marker in the device's locale and time
        // zone.
        val out = java.text.SimpleDateFormat("hh:mm a", java.util.Locale.getDefault())
        out.timeZone = java.util.TimeZone.getDefault()   // hora local del dispositivo
        // Only the first 19 characters are parsed, which drops fractional seconds and any zone
        // suffix. Example: a time part of 14:05:09 in UTC shows as 08:05 PM on a device at UTC+6.
        out.format(parser.parse(iso.take(19))!!)
    } catch (_: Throwable) { iso.take(5) }
}
