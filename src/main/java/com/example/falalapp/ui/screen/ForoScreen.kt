/*
 * Shows a community question-and-answer forum: a search field, category chips and a feed of
 * questions from ApiClient, plus bottom sheets for reading a question with its answers, asking a
 * question and posting an answer. ForoScreen keeps its state in remembered MutableState holders
 * and passes them by reference to foroContenido and cargar. The Retrofit callbacks write results
 * back into those holders, and that write is what recomposes the screen. The feed reloads when the
 * category key changes and after a question is sent, and confirmations reach the user through a
 * message string that an effect shows once and then clears. A second group of declarations works
 * with its own category set: another question sheet, its chip bar, a suspend publisher, date and
 * colour helpers, and a ForoScreen overload keyed by comunidad.
 */
package com.example.falalapp.ui.screen

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.falalapp.UserProfile
import com.example.falalapp.model.ForoPage
import com.example.falalapp.model.ForoPregunta
import com.example.falalapp.model.ForoRespuesta
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.component.bounceClick
import com.example.falalapp.ui.theme.CardBorder
import com.example.falalapp.ui.theme.FalalaBlue
import com.example.falalapp.ui.theme.FalalaBlueLight
import com.example.falalapp.ui.theme.FalalaBorder
import com.example.falalapp.ui.theme.FalalaHint
import com.example.falalapp.ui.theme.FalalaSurface
import com.example.falalapp.ui.theme.FalalaText
import com.example.falalapp.ui.theme.PurpleMain
import com.example.falalapp.ui.theme.RedDanger
import com.example.falalapp.ui.theme.SurfaceW
import com.example.falalapp.ui.theme.TextHint
import com.example.falalapp.ui.theme.TextPrimary
import com.example.falalapp.ui.theme.TextSecondary
import com.example.falalapp.ui.theme.cardBorder
import com.example.falalapp.ui.theme.falalaBlue
import com.example.falalapp.ui.theme.falalaBlueLight
import com.example.falalapp.ui.theme.textHint
import com.example.falalapp.ui.theme.textPrimary
import com.example.falalapp.ui.theme.textSecondary
import com.example.falalapp.util.SoundManager
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Raw category keys. "Todas" is the no-filter value: cargar sends null for it, and
 * NuevaPreguntaSheet drops it so a question is never filed under it. The other entries are sent to
 * the API as they are and are matched by PreguntaCard's colour choice.
 */
private val CATEGORIAS = listOf("Todas","educacion","salud","crianza","recreacion","general")

/**
 * Maps raw keys to accented display labels. Callers look up with a fallback to the raw key, so an
 * unknown server category such as "otros" is shown as "otros" (or "OTROS" on a card).
 */
private val CAT_LABEL = mapOf(
    "Todas"      to "Todas",
    "educacion"  to "Educación",
    "salud"      to "Salud",
    "crianza"    to "Crianza",
    "recreacion" to "Recreación",
    "general"    to "General"
)

/**
 * Main forum screen for a UserProfile. It wires the Scaffold and its feed, opens DetalleSheet
 * whenever detalle holds a question and opens NuevaPreguntaSheet while showNueva is true. Both
 * sheets report success back here, and this screen turns that into a snackbar and, for new
 * questions, a reload.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForoScreen(userProfile: UserProfile, onBack: () -> Unit) {
    // Built even for guests. Only DetalleSheet is guarded, by receiving null when logged out.
    // NuevaPreguntaSheet receives this value directly, but it can only be opened from the FAB,
    // which is shown just to logged-in users.
    val token        = "Bearer ${userProfile.userToken}"
    val isLoggedIn   = userProfile.isLoggedIn
    // A null city becomes "", and NuevaPreguntaSheet reads a blank city as "leave the ciudad field
    // out of the request body".
    val ciudadNegocio = userProfile.ciudad ?: ""

    // Kept as MutableState objects rather than delegated vars, so foroContenido and cargar can
    // read and write the same holders from outside this function.
    val preguntas    = remember { mutableStateOf<List<ForoPregunta>>(emptyList()) }
    // Set to true before each request and back to false when the callback arrives, whether it
    // succeeds or fails.
    val cargando     = remember { mutableStateOf(true) }
    // Key of the reload effect below. Only a change of value restarts the effect; assigning the
    // same category again does not.
    val categoriaFil = remember { mutableStateOf("Todas") }
    // Holds the current search text. cargar reads it at request time, so typing only affects the
    // next load triggered elsewhere (a category change or a sent question).
    val busqueda     = remember { mutableStateOf("") }
    // A non-null value opens DetalleSheet for that question, and dismissing the sheet sets it back
    // to null.
    val detalle      = remember { mutableStateOf<ForoPregunta?>(null) }
    // Local to this screen; set by the FAB and cleared on dismiss or after a successful send.
    var showNueva by remember { mutableStateOf(false) }
    // One-shot message channel for the snackbar. Setting a non-blank text shows it once.
    var snackMsg  by remember { mutableStateOf("") }
    val snackHost = remember { SnackbarHostState() }

    // Recarga el feed cada vez que cambia la categoría
    LaunchedEffect(categoriaFil.value) { cargar(cargando, categoriaFil, busqueda, preguntas) }
    // showSnackbar suspends until the snackbar goes away, and then the message is reset to "".
    // That reset changes the key, so the effect restarts, sees a blank string and does nothing,
    // and the same text can be shown again later. If a new message is set while one is showing,
    // the effect is cancelled and restarted with the new text.
    LaunchedEffect(snackMsg) {
        if (snackMsg.isNotBlank()) {
            snackHost.showSnackbar(snackMsg)
            snackMsg = ""
        }
    }

    // The content slot is the lambda returned by foroContenido, which closes over the same state
    // holders this screen owns.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("💬 Foro", fontSize = 18.sp, fontWeight = FontWeight.Bold,
                            color = FalalaText)
                        Text("Asesoría gratuita de expertos fiscales",
                            fontSize = 11.sp, color = FalalaHint)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, "Volver", tint = FalalaBlue)
                    }
                },
                actions = { },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SurfaceW)
            )
        },
        snackbarHost = { SnackbarHost(snackHost) },
        floatingActionButton = {
            // Solo mostrar botón "Preguntar" si está logueado
            if (isLoggedIn) {
                // Plays the select sound and opens the new-question sheet. The FAB is not composed
                // at all for guests.
                ExtendedFloatingActionButton(
                    onClick = { SoundManager.select(); showNueva = true },
                    shape = RoundedCornerShape(16.dp),
                    containerColor = FalalaBlueLight,
                    contentColor = FalalaBlue
                ) {
                    Icon(Icons.Default.Add, null, modifier = Modifier.size(20.dp))
                    Text("Preguntar", fontWeight = FontWeight.Bold)
                }
            }
        },
        containerColor = Color.White,
        content = foroContenido(busqueda, cargando, categoriaFil, preguntas, detalle)
    )

    // ── Pantalla de detalle ─────────────────────────────────────
    detalle.value?.let { p ->
        DetalleSheet(
            pregunta  = p,
            token     = if (isLoggedIn) token else null,
            onDismiss = { detalle.value = null },
            onEnviada = {
                // Snackbar de confirmación — las respuestas se revisan antes de publicarse
                snackMsg = "Tu respuesta fue enviada — el equipo Falalá la revisará antes de publicarla."
            }
        )
    }

    // ── Nueva pregunta sheet ──────────────────────────────────────────────
    if (showNueva) {
        // On success it closes the sheet first, queues the confirmation snackbar and then reloads
        // the first page with the current category and search text.
        NuevaPreguntaSheet(
            token = token,
            ciudad = ciudadNegocio,
            onDismiss = { showNueva = false },
            onEnviada = {
                showNueva = false
                snackMsg  = "¡Pregunta enviada! El equipo Falalá la revisará antes de publicarla."
                cargar(cargando, categoriaFil, busqueda, preguntas)
            }
        )
    }
}

// Contenido del Scaffold: buscador y feed de preguntas
@Composable
private fun foroContenido(busqueda: MutableState<String>, cargando: MutableState<Boolean>, categoria: MutableState<String>, preguntas: MutableState<List<ForoPregunta>>, detalle: MutableState<ForoPregunta?>): @Composable (PaddingValues) -> Unit = { padding ->

    Column(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize(),
    ) {

        // ── Buscador ──────────────────────────────────────────────────
        OutlinedTextField(
            value = busqueda.value,
            onValueChange = { busqueda.value = it; SoundManager.select()
        },
            placeholder = { Text("Buscar por tema o palabra clave…",
                color = FalalaHint, fontSize = 13.sp) },
            leadingIcon = { Icon(Icons.Default.Search, null,
                tint = FalalaHint, modifier = Modifier.size(18.dp)) },
            trailingIcon = if (busqueda.value.isNotBlank()) ({
                // The clear icon exists only while the field has non-blank text (otherwise
                // trailingIcon is null). Clearing empties the field but does not start a request,
                // so the feed keeps its last loaded list.
                IconButton(onClick = { busqueda.value = ""; SoundManager.select()
                }) {
                    Icon(Icons.Default.Clear, null,
                        tint = FalalaHint, modifier = Modifier.size(18.dp))
                }
            }) else null,
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp ,end = 16.dp, top = 2.dp, bottom = 8.dp),
            shape = RoundedCornerShape(30.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor     = FalalaBlueLight,
                unfocusedBorderColor   = FalalaBorder,
                focusedContainerColor  = FalalaSurface,
                unfocusedContainerColor = FalalaSurface
            )
        )

        // ── Categorías (cambiarla recarga el feed) ───────────────────
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Tapping a chip writes categoria, which is the key of ForoScreen's LaunchedEffect, so
            // a different category triggers cargar. Tapping the already selected chip changes
            // nothing.
            items(CATEGORIAS) { cat ->
                val sel = categoria.value == cat
                // A selected chip is filled FalalaBlue with white text; an unselected chip is
                // SurfaceW with a FalalaBorder outline. The label comes from CAT_LABEL.
                Box(
                    Modifier.clip(RoundedCornerShape(20.dp))
                        .background(if (sel) FalalaBlue else SurfaceW)
                        .border(1.dp, if (sel) FalalaBlue else FalalaBorder, RoundedCornerShape(20.dp))
                        .clickable { categoria.value = cat }
                        .padding(horizontal = 14.dp, vertical = 6.dp)
                ) { Text(CAT_LABEL[cat] ?: cat, fontSize = 12.sp, color = if (sel) Color.White else FalalaText) }
            }
        }

        // ── Feed ──────────────────────────────────────────────────────
        LazyColumn(
            contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top=7.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.weight(1f).padding(horizontal = 12.dp)
        ) {
            // Shown whenever the list is empty, which includes the first load before any response
            // and any failed load, because onFailure leaves the previous (possibly empty) list in
            // place.
            if (preguntas.value.isEmpty()) item {
                Column(
                    Modifier.fillMaxWidth().padding(vertical = 80.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(Modifier.height(14.dp))
                    // Picks one of three headings from the current field text and category. Blank
                    // search with "Todas" gives "Sé el primero en preguntar"; blank search with
                    // "salud" gives "Sin preguntas en esta categoría"; the search "beca" gives Sin
                    // resultados para "beca".
                    Text(
                        if (busqueda.value.isBlank() && categoria.value == "Todas") "Sé el primero en preguntar"
                        else if (busqueda.value.isBlank()) "Sin preguntas en esta categoría"
                        else "Sin resultados para \"${busqueda.value}\"",
                        fontSize = 15.sp, color = FalalaText, fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(6.dp))
                    // The hint depends only on whether the search text is blank, not on the
                    // category.
                    Text(
                        if (busqueda.value.isBlank()) "Toca el botón + para enviar tu consulta."
                        else "Prueba con otra palabra o elimina el filtro.",
                        fontSize = 12.sp, color = FalalaHint, textAlign = TextAlign.Center
                    )
                    // Offered only while the field has text. Like the clear icon, it empties the
                    // field without reloading.
                    if (busqueda.value.isNotBlank()) {
                        Spacer(Modifier.height(12.dp))
                        TextButton(onClick = { busqueda.value = "" }) {
                            Text("Limpiar búsqueda", color = FalalaBlue)
                        }
                    }
                }
            }
            // Keys by id so each card keeps its identity across reloads. LazyColumn rejects
            // duplicate keys, so ids must be unique within a page.
            items(preguntas.value, key = { it.id }) { p ->
                PreguntaCard(
                    pregunta  = p,
                    onClick   = { detalle.value = p },
                )
            }
        }
    }
}

// Carga la primera página de preguntas; "Todas" y una búsqueda vacía no filtran.
private fun cargar(cargando: MutableState<Boolean>, categoria: MutableState<String>, busqueda: MutableState<String>, preguntas: MutableState<List<ForoPregunta>>) {
    // Raised before the call is queued, so the flag is already true by the time any response can
    // arrive.
    cargando.value = true
    // For example "Todas" becomes null (no category filter), and "salud" is sent as "salud".
    val cat = if (categoria.value == "Todas") null else categoria.value
    // A blank or whitespace-only search, such as "   ", is sent as null, so no text filter is
    // applied.
    val q = busqueda.value.ifBlank { null }
    // Always requests page 1, and only that page's items are ever shown. enqueue runs
    // asynchronously and hands the result to one of the two callbacks.
    ApiClient.get().listarPreguntas(cat, q, 1).enqueue(object : Callback<ForoPage> {
        override fun onResponse(c: Call<ForoPage>, r: Response<ForoPage>) {
            cargando.value = false
            // Retrofit gives a null body for non-2xx responses, so an error status replaces the
            // feed with an empty list. An empty page does the same.
            preguntas.value = r.body()?.items ?: emptyList()
        }
        // A network or conversion failure only clears the loading flag and keeps whatever list was
        // shown before.
        override fun onFailure(c: Call<ForoPage>, t: Throwable) { cargando.value = false }
    })
}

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
    // Capped at 500 characters by the field's onValueChange.
    val texto     = remember { mutableStateOf("") }
    // Starts on the "general" key; the chips below write other CATEGORIAS keys into it.
    val categoria = remember { mutableStateOf("general") }
    // While true, the button is disabled and shows a spinner instead of its label.
    val enviando  = remember { mutableStateOf(false) }
    // A blank string means no error; any other text is shown in red above the button.
    val error     = remember { mutableStateOf("") }

    // Swiping or tapping outside calls onDismiss. This sheet's remembered state leaves composition
    // with it, so reopening starts with empty text and "general".
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor = Color.White
    ) {
        // verticalScroll lets the form scroll on short screens, and imePadding keeps the field and
        // button above the soft keyboard.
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
            // Selecting a chip only changes local state; the chosen key is read when the request
            // body is built.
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
                        // Labels are the raw keys with the first letter in capitals, not
                        // CAT_LABEL. For example "educacion" shows as "Educacion" here and as
                        // "Educación" in the feed chips.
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
            // An edit that would exceed 500 characters is rejected whole rather than cut. With 495
            // characters typed, pasting 10 more leaves the text at 495.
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
            // Counts every character, including spaces and line breaks, against the same 500 limit
            // the field enforces.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                Text("${texto.value.length}/500", fontSize = 10.sp, color = TextHint)
            }

            if (error.value.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(error.value, color = Color(0xFFDC2626), fontSize = 12.sp)
            }

            Spacer(Modifier.height(16.dp))

            // Sends texto and categoria, and adds ciudad only when it is non-blank. The button is
            // already disabled below 10 characters; the length check in onClick repeats that rule
            // and sets the error text.
            Button(
                onClick = {
                    if (texto.value.length < 10) {
                        // Ten characters of any kind pass this check, because length counts
                        // whitespace too.
                        error.value = "La pregunta debe tener al menos 10 caracteres"
                        // Leaves only the click lambda, so nothing is sent and enviando stays
                        // false.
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
                        .enqueue(object : Callback<ForoPregunta> {
                            override fun onResponse(
                                call: Call<ForoPregunta>, response: Response<ForoPregunta>
                            ) {
                                // Cleared first in both callbacks, so the button becomes usable
                                // again whatever the outcome.
                                enviando.value = false
                                // Any 2xx counts as sent and the returned ForoPregunta is not read.
                                // Other codes keep the sheet open with a retry message.
                                if (response.isSuccessful) onEnviada()
                                else error.value = "Error al enviar la pregunta. Intenta de nuevo."
                            }
                            // Runs on network errors or when the response cannot be converted. The
                            // user sees one fixed message, and the sheet stays open with the text
                            // intact.
                            override fun onFailure(call: Call<ForoPregunta>, t: Throwable) {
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
                // The spinner replaces the label for as long as the request is in flight.
                if (enviando.value)
                    CircularProgressIndicator(Modifier.size(20.dp),
                        color = FalalaBlue, strokeWidth = 2.dp)
                else
                    Text("Enviar pregunta", fontWeight = FontWeight.Bold, fontSize = 14.sp)
            }
        }
    }
}

/**
 * Feed card for one question: a category badge, the relative date, up to three lines of text, the
 * author's initial and name, and the answer count. The whole card calls onClick through
 * bounceClick.
 */
@Composable
private fun PreguntaCard(pregunta: ForoPregunta, onClick: () -> Unit) {
    // Matches the raw category key. "general" and any unknown key use textSecondary.
    val catColor = when (pregunta.categoria) {
        "salud"        -> Color(0xFF5DA310)
        "educacion"    -> falalaBlue
        "recreacion"   -> Color(0xFF7CC41F)
        "crianza"      -> Color(0xFFD97706)
        else           -> textSecondary
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .border(1.dp, cardBorder, RoundedCornerShape(16.dp))
            .bounceClick(onClick = onClick)
            .padding(14.dp),
    ) {
        // Category + date
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The badge background is the category colour at 10% alpha, and the text is the full
            // colour.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(catColor.copy(alpha = 0.1f))
                    .padding(horizontal = 7.dp, vertical = 2.dp)
            ) {
                // Looks up the accented label with a fallback to the raw key, then upper-cases it.
                // For example "educacion" becomes "EDUCACIÓN" and an unknown "otros" becomes
                // "OTROS".
                Text(
                    (CAT_LABEL[pregunta.categoria] ?: pregunta.categoria)!!.uppercase(),
                    fontSize = 9.sp, color = catColor, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp,
                )
            }
            Spacer(Modifier.weight(1f))
            // foroFormatDate returns "" for a missing or unparseable date, so the date slot is
            // simply empty in that case.
            Text(foroFormatDate(pregunta.createdAt), fontSize = 10.sp, color = textHint)
        }
        Spacer(Modifier.height(8.dp))

        // Long questions are cut to three lines with an ellipsis; the full text appears in
        // DetalleSheet.
        Text(
            pregunta.texto,
            fontSize = 14.sp, color = textPrimary, fontWeight = FontWeight.SemiBold,
            lineHeight = 20.sp, maxLines = 3, overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(10.dp))

        // Footer: author + replies count
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Author
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(falalaBlue.copy(alpha = 0.15f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Only a null name falls back to "?". An empty name gives take(1) = "" and
                    // therefore an empty circle.
                    Text(
                        (pregunta.autorNombre?.take(1)?.uppercase() ?: "?"),
                        color = falalaBlue, fontSize = 9.sp, fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.width(4.dp))
                // A null author is shown as "Padre Falalá".
                Text(
                    pregunta.autorNombre ?: "Padre Falalá",
                    fontSize = 11.sp, color = textSecondary, maxLines = 1,
                )
            }
            Spacer(Modifier.weight(1f))
            // Replies count
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon and the number turn falalaBlue once there is at least one answer, and
                // stay textHint at zero.
                PhosphorIcon(
                    "\ue168",
                    size = 14.sp,
                    color = if (pregunta.respuestasCount > 0) falalaBlue else textHint,
                )
                Spacer(Modifier.width(3.dp))
                Text(
                    pregunta.respuestasCount.toString(),
                    fontSize = 11.sp,
                    color = if (pregunta.respuestasCount > 0) falalaBlue else textHint,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.width(2.dp))
                // The singular form is used only for exactly 1. Both 0 and 2 read "respuestas".
                Text(
                    if (pregunta.respuestasCount == 1) "respuesta" else "respuestas",
                    fontSize = 10.sp, color = textHint,
                )
            }
        }
    }
}

// Bottom sheet that shows a community question, its answers, and the button
// that opens the answer form.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DetalleSheet(
    pregunta: ForoPregunta,
    token: String?,
    onDismiss: () -> Unit,
    onEnviada: () -> Unit
) {
    // Remembered inside this composable, so it resets to false whenever DetalleSheet leaves
    // composition, for example when detalle is cleared.
    var showResponder by remember { mutableStateOf(false) }
    // Dismissing calls the parent's onDismiss, which clears detalle and removes this sheet.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = Color.White,
        shape = androidx.compose.foundation.shape.RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
    ) {
        // navigationBarsPadding keeps the last item and the Responder button above the system
        // navigation bar.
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
                Text(pregunta.autorNombre ?: "Padre Falalá", color = textSecondary, fontSize = 11.sp)
                // The dot separator and the city appear only when ciudad is neither null nor
                // blank.
                if (!pregunta.ciudad.isNullOrBlank()) {
                    Text("·", color = textHint, fontSize = 11.sp)
                    Text(pregunta.ciudad!!, color = textSecondary, fontSize = 11.sp)
                }
            }

            // Uses the answers already carried by the question object passed in. No request is
            // made here, so the list reflects whatever the feed or caller supplied.
            val respuestas = pregunta.respuestas
            // A null list and an empty list both show the "no answers yet" placeholder.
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
                // Adds "s" for any count other than 1. For example 1 gives "1 respuesta de la
                // comunidad" and 3 gives "3 respuestas de la comunidad".
                Text(
                    "${respuestas.size} respuesta${if (respuestas.size != 1) "s" else ""} de la comunidad",
                    color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(10.dp))
                // Every answer is composed at once inside the scrolling Column, not lazily.
                respuestas.forEach {
                    RespuestaItem(it)
                    Spacer(Modifier.height(10.dp))
                }
            }

            // Guests receive a null token, so they can read the question and its answers but never
            // see the Responder button.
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

    // ResponderSheet is composed beside the detail sheet, not inside it. On success it first hides
    // itself, then closes the detail sheet through onDismiss, and finally lets the parent show its
    // snackbar.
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

/**
 * A single forum reply: author initial, name, date, text and, when present, the helpful count.
 */
@Composable
private fun RespuestaItem(r: ForoRespuesta) {
    // Light grey rounded block that separates this answer from the ones around it.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFF4F4F4))
            .padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Avatar shows the author's first letter, "P" when there is no author
            val initial = r.autorNombre?.take(1)?.uppercase() ?: "P"
            // Filled FalalaBlue circle with the initial in white.
            Box(
                Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(FalalaBlue),
                contentAlignment = Alignment.Center
            ) {
                Text(initial, color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(8.dp))
            // A null author is shown as "Padre Falalá", matching the question cards.
            Text(
                r.autorNombre ?: "Padre Falalá",
                color = TextPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.weight(1f))
            // Pushed to the right edge by the weighted spacer; it is empty when the date is
            // missing or unparseable.
            Text(foroFormatDate(r.createdAt), color = TextHint, fontSize = 10.sp)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            r.texto,
            color = Color(0xFF1F2937), fontSize = 14.sp, lineHeight = 20.sp
        )
        // The helpful row appears only for a positive count. For example utiles = 3 shows "3 le
        // fue útil".
        if (r.utiles > 0) {
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                PhosphorIcon("\ue48e", size = 12.sp, color = FalalaBlue)
                Spacer(Modifier.width(3.dp))
                Text("${r.utiles} le fue útil", color = FalalaBlue, fontSize = 10.sp)
            }
        }
    }
}

// ── Responder sheet (cola de moderación) ────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ResponderSheet(
    preguntaId: Int,
    token: String,
    onDismiss: () -> Unit,
    onEnviada: () -> Unit
) {
    // Capped at 1000 characters by the field below.
    var texto       by remember { mutableStateOf("") }
    // While true, the send button is disabled and shows a small spinner beside its label.
    var enviando    by remember { mutableStateOf(false) }
    var error       by remember { mutableStateOf("") }

    // Swiping away calls the same onDismiss as Cancelar, and the typed text is lost because this
    // state leaves composition with the sheet.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor   = Color.White,
        shape            = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
    ) {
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
                "Comparte tu experiencia con otros padres. El equipo Falalá la revisará antes de publicarla.",
                color      = TextSecondary,
                fontSize   = 12.sp,
                lineHeight = 17.sp
            )
            Spacer(Modifier.height(14.dp))

            // An edit that would go past 1000 characters is dropped whole rather than truncated.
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
            if (error.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(error, color = Color(0xFFDC2626), fontSize = 12.sp)
            }
            Spacer(Modifier.height(14.dp))

            // Weights 1 and 2 make the send button twice as wide as Cancelar.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment   = Alignment.Top
            ) {
                OutlinedButton(
                    onClick  = onDismiss,
                    modifier = Modifier.weight(1f).height(48.dp),
                    shape    = RoundedCornerShape(12.dp)
                ) { Text("Cancelar", fontWeight = FontWeight.SemiBold) }

                // Blocks blank text, then posts a map with only "texto" (sent as typed, without
                // trimming) for preguntaId, authorised by token. The enabled flag already requires
                // non-blank text; the check in onClick repeats that rule and sets the error text.
                Button(
                    onClick  = {
                        if (texto.isBlank()) { error = "Escribe algo antes de enviar"; return@Button }
                        enviando = true; error = ""
                        SoundManager.send()   // sonido al enviar la respuesta
                        ApiClient.get().enviarRespuesta(token, preguntaId, mapOf("texto" to texto))
                            .enqueue(object : Callback<ForoRespuesta> {
                                // Any 2xx response counts as success. Otherwise the status code is
                                // shown, for example a 401 gives "No se pudo enviar (401). Intenta
                                // de nuevo."
                                override fun onResponse(call: Call<ForoRespuesta>, response: Response<ForoRespuesta>) {
                                    enviando = false
                                    if (response.isSuccessful) onEnviada()
                                    else error = "No se pudo enviar (${response.code()}). Intenta de nuevo."
                                }
                                // Covers network and conversion failures. The typed text stays so
                                // the user can retry.
                                override fun onFailure(call: Call<ForoRespuesta>, t: Throwable) {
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
                    // The spinner is added before the label while sending, and the label changes
                    // to "Enviando···".
                    if (enviando) {
                        CircularProgressIndicator(color = FalalaBlue, strokeWidth = 2.5.dp, modifier = Modifier.padding(end = 8.dp).height(14.dp).width(14.dp))
                    }
                    Text(if (enviando) "Enviando···" else "Enviar respuesta", fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

// ── Sheet: nueva pregunta ────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NuevaPreguntaSheetFitz(
    token: String,
    ciudad: String,
    onDismiss: () -> Unit,
    onEnviada: () -> Unit
) {
    // No length cap is enforced while typing; the 300-character limit is checked only when the
    // button is pressed.
    var texto      by remember { mutableStateOf("") }
    // Starts on "General", an entry of CATEGORIAS_FITZ rather than one of the lowercase CATEGORIAS
    // keys.
    var categoria  by remember { mutableStateOf("General") }
    var enviando   by remember { mutableStateOf(false) }
    var error      by remember { mutableStateOf("") }
    // Passed through unchanged to publicarPregunta.
    val context    = LocalContext.current
    // The publish job launched below belongs to this sheet's composition scope.
    val coroutineScope = rememberCoroutineScope()

    // A darker scrim (70% black) and the SurfaceW background set this sheet apart from the other
    // sheets.
    ModalBottomSheet(
        onDismissRequest   = onDismiss,
        containerColor     = SurfaceW,
        contentColor       = TextPrimary,
        scrimColor         = Color.Black.copy(alpha = 0.7f)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp)
        ) {
            Text("Nueva pregunta al foro",
                color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text("¿Qué quieres saber sobre salud, trabajo, finanzas, amistad o amor?",
                color = TextSecondary, fontSize = 12.sp)
            Spacer(Modifier.height(16.dp))

            // ── Categoría ─────────────────────────────
            Text("CATEGORÍA", color = TextSecondary, fontSize = 10.sp, letterSpacing = 1.5.sp)
            Spacer(Modifier.height(8.dp))
            // Selection state lives here, and CategoryChipBar only reports taps through onSelect.
            CategoryChipBar(
                selected = categoria,
                onSelect = { categoria = it }
            )
            Spacer(Modifier.height(16.dp))

            // ── Texto de la pregunta ──────────────────
            Text("TU PREGUNTA", color = TextSecondary, fontSize = 10.sp, letterSpacing = 1.5.sp)
            Spacer(Modifier.height(8.dp))
            // Every edit clears the current error. The supporting counter turns RedDanger once the
            // text passes 300 characters, for example at 301.
            OutlinedTextField(
                value         = texto,
                onValueChange = { texto = it; error = "" },
                placeholder   = {
                    Text("Escribe tu pregunta con claridad para que los demás puedan orientarte mejor…",
                        color = TextSecondary, fontSize = 13.sp)
                },
                modifier      = Modifier.fillMaxWidth().heightIn(min = 110.dp),
                minLines      = 4,
                maxLines      = 7,
                shape         = RoundedCornerShape(14.dp),
                colors        = OutlinedTextFieldDefaults.colors(),
                textStyle     = androidx.compose.ui.text.TextStyle(color = TextPrimary, fontSize = 14.sp),
                supportingText = {
                    Text("${texto.length}/300",
                        color = if (texto.length > 300) RedDanger else TextSecondary)
                }
            )

            // ── Error ─────────────────────────────────
            if (error.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text(error, color = RedDanger, fontSize = 12.sp)
            }

            Spacer(Modifier.height(20.dp))

            // ── Botón enviar ──────────────────────────
            Button(
                onClick = {
                    when {
                        // Checked in order: blank text, then more than 300 characters, then an
                        // empty token. Only the first failing rule sets the error, and no request
                        // is made.
                        texto.isBlank() ->
                            error = "La pregunta no puede estar vacía"
                        // Measured before trimming, so 298 characters plus 3 trailing spaces are
                        // rejected even though the trimmed text would fit.
                        texto.length > 300 ->
                            error = "Máximo 300 caracteres"
                        token.isEmpty() ->
                            error = "Inicia sesión para publicar"
                        else -> {
                            enviando = true
                            error = ""
                            // publicarPregunta switches to Dispatchers.IO internally, so the state
                            // writes after it returns run back in this composition's scope.
                            coroutineScope.launch {
                                // The text is trimmed before sending, and no ciudad is included in
                                // this request.
                                val ok = publicarPregunta(context, token, texto.trim(), categoria)
                                enviando = false
                                if (ok) {
                                    // Closes the sheet before the parent reacts to the success.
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
                    containerColor = if (enviando || texto.isBlank()) CardBorder else FalalaBlue,
                    contentColor   = Color.White
                ),
                interactionSource = remember { MutableInteractionSource() }
            ) {
                // While sending, the button shows a white spinner with "Publicando…" in place of
                // its label.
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

// Chips de CATEGORIAS_FITZ para la hoja anterior.
@Composable
private fun CategoryChipBar(selected: String, onSelect: (String) -> Unit) {
    // Stateless chip row over CATEGORIAS_FITZ: labels are shown as they are, the selected chip is
    // filled FalalaBlue, and taps go to onSelect.
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(CATEGORIAS_FITZ) { cat ->
            Box(
                Modifier.clip(RoundedCornerShape(10.dp))
                    .background(if (selected == cat) FalalaBlue else Color.Transparent)
                    .border(1.dp, CardBorder, RoundedCornerShape(10.dp))
                    .clickable { onSelect(cat) }
                    .padding(horizontal = 12.dp, vertical = 7.dp)
            ) { Text(cat, fontSize = 12.sp, color = if (selected == cat) Color.White else TextPrimary) }
        }
    }
}

// Publica con ApiClient.enviarPregunta; true si el servidor la aceptó.
private suspend fun publicarPregunta(context: Context, token: String, texto: String, categoria: String): Boolean =
    withContext(Dispatchers.IO) {
        // execute() blocks, which is why it runs on Dispatchers.IO. runCatching turns any thrown
        // exception into false, and any 2xx status gives true. The body carries only texto and
        // categoria.
        runCatching { ApiClient.get().enviarPregunta(token, mapOf("texto" to texto, "categoria" to categoria)).execute().isSuccessful }
            .getOrDefault(false)
    }

/**
 * Devuelve una string relativa: "ahora", "2h", "3d" o "04/03".
 */
private fun foroFormatDate(iso: String?): String {
    // Null, empty and whitespace-only input all give "".
    if (iso.isNullOrBlank()) return ""
    return try {
        // A new formatter is built on every call, since SimpleDateFormat instances are not
        // thread-safe. Input is read as UTC.
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.getDefault()).apply {
            timeZone = java.util.TimeZone.getTimeZone("UTC")
        }
        // Keeps only the first 19 characters, the date and time to the second. Fractional seconds
        // and any zone suffix are dropped, and the time is read as UTC. If parsing fails, the
        // catch below returns "".
        val date = fmt.parse(iso.take(19))!!
        // A timestamp in the future gives a negative difference, which lands in the "ahora" case.
        val diff = System.currentTimeMillis() - date.time
        // Whole hours by integer division (3,600,000 ms per hour). For example, 90 minutes is
        // 5,400,000 ms, which gives h = 1 and the label "1h".
        val h    = diff / 3_600_000
        when {
            h < 1   -> "ahora"
            h < 24  -> "${h}h"
            // 168 hours is seven days. For example h = 50 gives "2d" and h = 167 gives "6d".
            h < 168 -> "${h / 24}d"
            else    -> java.text.SimpleDateFormat("dd/MM", java.util.Locale.getDefault()).apply {
                timeZone = java.util.TimeZone.getDefault()
            }.format(date)
        }
    } catch (_: Throwable) { "" }
}

// ---------- Colores ----------
private val COBRE = Color(0xFFB07456)
private val BRUMA = Color(0xFFE8DED0)
private val PAPEL = Color(0xFFFAF4EC)
private val NEGRO = Color(0xFF1A0F0A)
private val GRIS_TXT = Color(0xFF6B5A4E)
private val ORO = Color(0xFFC7A24E)
/**
 * Aliases of NEGRO. Changing NEGRO changes TINTA as well.
 */
private val TINTA = NEGRO
private val CARMIN = Color(0xFF7A3B2E)
/**
 * Aliases GRIS_TXT and is the fallback colour in colorCategoria.
 */
private val PIZARRA = GRIS_TXT

// ---------- Categorias (a elegir) ----------
val CATEGORIAS_FITZ = listOf("General", "Amor", "Trabajo", "Salud", "Espiritual", "Pareja", "Familia")
/**
 * Prepends "Todas" as the no-filter choice in front of the selectable categories.
 */
val CATEGORIAS_FILTRO = listOf("Todas") + CATEGORIAS_FITZ

/**
 * Expects a space between date and time, not 'T', parsed with Locale.US in the device time zone.
 * The output is the day, the month abbreviated in the device language, and the time. Input that
 * does not match, such as an ISO value with 'T', makes parse throw, and the raw input is returned
 * unchanged.
 */
fun fechaCorta(iso: String): String = try {
    SimpleDateFormat("d MMM HH:mm", Locale.getDefault()).format(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(iso) ?: iso)
} catch (e: Exception) { iso }

/**
 * Case-insensitive, so "Amor" and "amor" give the same colour. "General" and any unknown category
 * fall back to PIZARRA.
 */
fun colorCategoria(cat: String): Color = when (cat.lowercase()) {
    "amor" -> Color(0xFFC94475)
    "trabajo" -> Color(0xFF3D8B8B)
    "salud" -> Color(0xFF5FA85A)
    "espiritual" -> Color(0xFF6344A8)
    "pareja" -> Color(0xFFB07456)
    "familia" -> Color(0xFFC7A24E)
    else -> PIZARRA
}

// ---------- Pantalla ----------
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForoScreen(
    comunidad: String,
    onBack: () -> Unit,
    onVerRuedaPregunta: (Int) -> Unit,
    onVerPerfil: (Int) -> Unit = {},
    onVerCarta: (Int) -> Unit = {}
) {
    // The same state set as the first ForoScreen overload, but here showNueva and snack are also
    // plain MutableState holders.
    val preguntas = remember { mutableStateOf<List<ForoPregunta>>(emptyList()) }
    val cargando = remember { mutableStateOf(true) }
    val categoriaFil = remember { mutableStateOf("Todas") }
    val busqueda = remember { mutableStateOf("") }
    val detalle = remember { mutableStateOf<ForoPregunta?>(null) }
    val showNueva = remember { mutableStateOf(false) }
    val snack = remember { mutableStateOf("") }

    // Loads the first page of questions; "Todas" and a blank search mean no filter
    fun cargar() {
        // A local function that captures the screen's holders directly instead of taking them as
        // parameters. The request and the callback handling match the top-level cargar.
        cargando.value = true
        val cat = if (categoriaFil.value == "Todas") null else categoriaFil.value
        val q = busqueda.value.ifBlank { null }
        ApiClient.get().listarPreguntas(cat, q, 1).enqueue(object : Callback<ForoPage> {
            override fun onResponse(c: Call<ForoPage>, r: Response<ForoPage>) {
                cargando.value = false
                // A non-2xx response has a null body, so the feed becomes empty; a failure keeps
                // the previous list.
                preguntas.value = r.body()?.items ?: emptyList()
            }
            override fun onFailure(c: Call<ForoPage>, t: Throwable) { cargando.value = false }
        })
    }

    // Fetches one question by id and stores it in detalle. A non-2xx response stores null because
    // the body is null, while a network failure leaves detalle unchanged.
    fun cargarDetalle(id: Int) {
        ApiClient.get().detallePregunta(id).enqueue(object : Callback<ForoPregunta> {
            override fun onResponse(c: Call<ForoPregunta>, r: Response<ForoPregunta>) {
                detalle.value = r.body()
            }
            override fun onFailure(c: Call<ForoPregunta>, t: Throwable) {}
        })
    }

}
