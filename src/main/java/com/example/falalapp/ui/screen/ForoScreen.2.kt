package com.example.falalapp.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.falalapp.UserProfile
import com.example.falalapp.model.ForoPregunta
import com.example.falalapp.ui.theme.FalalaBlue
import com.example.falalapp.ui.theme.FalalaBlueLight
import com.example.falalapp.ui.theme.FalalaBorder
import com.example.falalapp.ui.theme.FalalaHint
import com.example.falalapp.ui.theme.FalalaSurface
import com.example.falalapp.ui.theme.FalalaText
import com.example.falalapp.ui.theme.SurfaceW
import com.example.falalapp.util.SoundManager

/**
 * Forum screen: search field, question feed, detail sheet and new-question sheet, with snackbars
 * for confirmations.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForoScreen(userProfile: UserProfile, onBack: () -> Unit) {
    // Built even when logged out; the detail sheet only gets it when logged in, otherwise it gets
    // null.
    val token        = "Bearer ${userProfile.userToken}"
    val isLoggedIn   = userProfile.isLoggedIn
    // A null city becomes "", the default passed to the new-question sheet.
    val ciudadNegocio = userProfile.ciudad ?: ""

    // Kept as MutableState holders rather than delegates so cargar and foroContenido can read and
    // write the same state.
    val preguntas    = remember { mutableStateOf<List<ForoPregunta>>(emptyList()) }
    val cargando     = remember { mutableStateOf(true) }
    // "Todas" is the no-filter value, and the empty-feed text compares against this exact string.
    val categoriaFil = remember { mutableStateOf("Todas") }
    // Not a LaunchedEffect key, so typing never restarts the feed load on its own; cargar receives
    // it on category changes and after a new question is sent.
    val busqueda     = remember { mutableStateOf("") }
    // Non-null opens DetalleSheet; dismissing it sets this back to null.
    val detalle      = remember { mutableStateOf<ForoPregunta?>(null) }
    var showNueva by remember { mutableStateOf(false) }
    var snackMsg  by remember { mutableStateOf("") }
    val snackHost = remember { SnackbarHostState() }

    // Recarga el feed cada vez que cambia la categoría
    LaunchedEffect(categoriaFil.value) { cargar(cargando, categoriaFil, busqueda, preguntas) }
    // Keyed on the message, so the effect runs again on each new text; clearing it after the
    // snackbar closes lets the same text show again later, and the blank check makes that reset
    // run do nothing.
    LaunchedEffect(snackMsg) {
        if (snackMsg.isNotBlank()) {
            snackHost.showSnackbar(snackMsg)
            snackMsg = ""
        }
    }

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
                // Shown only to logged-in users, since this is the only way to open the
                // new-question sheet.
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
            onRespuestaAgregada = {
                // Snackbar de confirmación — las respuestas se revisan antes de publicarse
                snackMsg = "Tu respuesta fue enviada — el equipo Falalá la revisará antes de publicarla."
            }
        )
    }

    // ── Nueva pregunta sheet ──────────────────────────────────────────────
    if (showNueva) {
        // Gets the token without a login check; showNueva only becomes true from the FAB, which
        // appears only when logged in.
        NuevaPreguntaSheet(
            token = token,
            negocioDefault = ciudadNegocio,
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
                // This slot is null while the search is blank, so the clear button appears only
                // when there is text.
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

        // ── Feed ──────────────────────────────────────────────────────
        LazyColumn(
            contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top=7.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.weight(1f).padding(horizontal = 12.dp)
        ) {
            // The empty state is a feed item rather than a separate view, so it scrolls and sits
            // inside the same padding as the cards.
            if (preguntas.value.isEmpty()) item {
                Column(
                    Modifier.fillMaxWidth().padding(vertical = 80.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(Modifier.height(14.dp))
                    // Three cases: no search and no category shows an invitation, no search with a
                    // category shows an empty-category message, and any search echoes the query.
                    Text(
                        if (busqueda.value.isBlank() && categoria.value == "Todas") "Sé el primero en preguntar"
                        else if (busqueda.value.isBlank()) "Sin preguntas en esta categoría"
                        else "Sin resultados para \"${busqueda.value}\"",
                        fontSize = 15.sp, color = FalalaText, fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        if (busqueda.value.isBlank()) "Toca el botón + para enviar tu consulta."
                        else "Prueba con otra palabra o elimina el filtro.",
                        fontSize = 12.sp, color = FalalaHint, textAlign = TextAlign.Center
                    )
                    // The clear shortcut appears only when a search is active, which matches the
                    // hint text above.
                    if (busqueda.value.isNotBlank()) {
                        Spacer(Modifier.height(12.dp))
                        TextButton(onClick = { busqueda.value = "" }) {
                            Text("Limpiar búsqueda", color = FalalaBlue)
                        }
                    }
                }
            }
            // Item keys must be unique within the list, since LazyColumn throws on duplicate keys.
            items(preguntas.value, key = { it.id }) { p ->
                PreguntaCard(
                    pregunta  = p,
                    onClick   = { detalle.value = p },
                    onVote    = { }
                )
            }
        }
    }
}
