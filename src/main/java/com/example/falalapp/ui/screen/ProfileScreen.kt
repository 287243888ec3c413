/*
 * Builds the account screen from a UserProfile. It seeds its state from AppCache, refreshes lists,
 * favorites, summary and banner in one LaunchedEffect, and composes a LazyColumn whose sections
 * appear only when their lists are non-empty. Callbacks from the caller carry every route out of
 * the screen. The Premium section asks for navigation through a flag that a second LaunchedEffect
 * turns into onGoldClick. Two overlays sit outside the Scaffold: an alliance bottom sheet that can
 * fill a redemption map, and a dialog that draws that redemption's QR with QrCodigo.
 */
package com.example.falalapp.ui.screen

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.falalapp.AppCache
import com.example.falalapp.ProfilePreloader
import com.example.falalapp.UserProfile
import com.example.falalapp.model.Alianza
import com.example.falalapp.model.BannerPromocional
import com.example.falalapp.model.ChatConversacion
import com.example.falalapp.model.Lugar
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.theme.BgLight
import com.example.falalapp.ui.theme.CardBorder
import com.example.falalapp.ui.theme.FalalaBlue
import com.example.falalapp.ui.theme.RedDanger
import com.example.falalapp.ui.theme.SurfaceW
import com.example.falalapp.ui.theme.TextPrimary
import com.example.falalapp.ui.theme.TextSecondary
import com.example.falalapp.util.SoundManager
import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * "Mi cuenta": encabezado con avatar y métricas, tabs, eventos, mensajes, alianzas, Premium y el
 * menú de la cuenta. Arranca con lo que haya en [AppCache] y refresca lo vencido.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    profile: UserProfile,
    onBackClick: () -> Unit,
    onTarjetasClick: (String?) -> Unit,
    onLugarClick: () -> Unit,
    onMetricasClick: () -> Unit,
    onChatClick: (lugarId: Int, nombre: String, convId: String, esDueno: Boolean, parentNombre: String) -> Unit,
    onFavoritosClick: () -> Unit,
    onCursosClick: () -> Unit,
    onForoClick: () -> Unit,
    onGoldClick: () -> Unit,
    onFacturasClick: () -> Unit,
    onNequiClick: () -> Unit,
    onTransferenciasClick: () -> Unit,
    onVerDetalleLugar: (String) -> Unit,
    onLogout: () -> Unit,
    onMensajesClick: () -> Unit,
    onComunidadesClick: () -> Unit
) {
    val context = LocalContext.current
    // The token is formatted as a Bearer header value and shared by every request on this screen.
    val token = "Bearer ${profile.userToken}"
    val nombre = profile.userNombre ?: ""
    // Initials take the first letter of up to two non-blank words, uppercased: "ana  maría lópez"
    // gives "AM", and an empty or blank name falls back to "?".
    val initials = nombre.split(" ").filter { it.isNotBlank() }.take(2)
        .joinToString("") { it.take(1).uppercase() }.ifEmpty { "?" }
    // Either plan string counts as paid, and when true the Premium section further down is not
    // composed.
    val esGold = profile.userPlan == "gold" || profile.userPlan == "premium"

    // Each loading flag starts true only when AppCache has no list yet, so a cached list shows at
    // once without a spinner while the refresh runs.
    val cargandoConvs = remember { mutableStateOf(AppCache.conversaciones == null) }
    val conversaciones = remember { mutableStateOf(AppCache.conversaciones ?: emptyList()) }
    val cargandoTarjetas = remember { mutableStateOf(AppCache.tarjetas == null) }
    val tarjetas = remember { mutableStateOf(AppCache.tarjetas ?: emptyList()) }
    // Count and balance are first derived from the cached cards, e.g. two cards with saldo_pauta
    // 10000 and 5000 give 2 and 15000; loadProfileLists receives both states so it can update
    // them.
    val tarjetasCount = remember { mutableIntStateOf(tarjetas.value.size) }
    val saldoTotal = remember { mutableDoubleStateOf(tarjetas.value.sumOf { it.saldo_pauta }) }
    val eventos = remember { mutableStateOf(AppCache.eventos ?: emptyList()) }
    // Events and alliances start without a loading flag even when their cache is empty, and their
    // sections stay hidden until a list arrives.
    val cargandoEventos = remember { mutableStateOf(false) }
    val alianzas = remember { mutableStateOf(AppCache.alianzas ?: emptyList()) }
    val cargandoAlianzas = remember { mutableStateOf(false) }
    val cargandoFavoritos = remember { mutableStateOf(AppCache.favoritos == null) }
    val favoritos = remember { mutableStateOf(AppCache.favoritos ?: emptyList()) }
    // May be null when nothing is cached; cargarResumen's callback replaces it.
    val resumen = remember { mutableStateOf(AppCache.resumen) }
    val bannerPromo = remember { mutableStateOf<BannerPromocional?>(null) }
    // Created here and handed to the tab content, so its value survives tab switches for as long
    // as this screen stays composed.
    val estOrigen = remember { mutableIntStateOf(0) }
    var tab by remember { mutableIntStateOf(0) }

    // alianzaAbierta, canje, generando and showQr drive the alliance sheet and the QR dialog at
    // the end; canje holds the redemption map those overlays read "codigo" and "qrData" from.
    val alianzaAbierta = remember { mutableStateOf<Alianza?>(null) }
    val canje = remember { mutableStateOf<Map<String, Any?>?>(null) }
    val generando = remember { mutableStateOf(false) }
    val showQr = remember { mutableStateOf(false) }
    // These three are handed to PremiumSection, and only showTelefonoSheet is read back here.
    val loadingCheckout = remember { mutableStateOf(false) }
    val checkoutError = remember { mutableStateOf<String?>(null) }
    val showTelefonoSheet = remember { mutableStateOf(false) }

    // Cuenta empresa: la que tiene tarjetas publicadas.
    val esEmpresa = tarjetasCount.intValue > 0

    // Keyed on Unit, so it runs when the screen enters composition and not on recomposition; a
    // logged-out profile makes no requests and keeps only cached data.
    LaunchedEffect(Unit) {
        if (!profile.isLoggedIn()) return@LaunchedEffect
        loadProfileLists(token, cargandoConvs, conversaciones, context, profile, cargandoTarjetas, tarjetas,
            tarjetasCount, saldoTotal, eventos, cargandoEventos, alianzas, cargandoAlianzas)
        // Favorites go through the local helper, which skips the network while the cache is fresh.
        cargarFavoritosPerfil(token, cargandoFavoritos, favoritos, context)
        // The summary is reloaded only when AppCache reports it stale.
        if (!AppCache.isResumenFresh()) ProfilePreloader.cargarResumen(profile.userToken) { resumen.value = it }
        // The banner has no cache check and is requested on every entry.
        cargarBannerPromo(token, bannerPromo)
    }

    // El teléfono Nequi y el pago de Premium se piden en la pantalla Gold.
    LaunchedEffect(showTelefonoSheet.value) {
        // Resetting the flag before navigating lets a later true value restart this effect; if it
        // stayed true the key would not change and the next request would be lost.
        if (showTelefonoSheet.value) {
            showTelefonoSheet.value = false
            onGoldClick()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Mi cuenta", fontWeight = FontWeight.Bold, color = TextPrimary) },
                navigationIcon = {
                    IconButton(onClick = { SoundManager.tap(); onBackClick() }) {
                        PhosphorIcon("\uE138", contentDescription = "Regresar", tint = TextPrimary, size = 20.sp)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SurfaceW)
            )
        },
        containerColor = BgLight
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(bottom = 32.dp)) {
            // The header reads the current balance, so it recomposes when loadProfileLists updates
            // saldoTotal.
            item {
                with(MiCuentaTabItemContent(esEmpresa, onMetricasClick, profile.userPhoto, nombre, initials,
                    profile.userEmail ?: "", resumen, bannerPromo, saldoTotal.doubleValue)) { Content() }
            }
            item {
                ScrollableTabRow(selectedTabIndex = tab, containerColor = SurfaceW, contentColor = FalalaBlue, edgePadding = 8.dp) {
                    // Five labels map to tab indices 0 to 4, and only the first label changes with
                    // esEmpresa, so each index keeps its meaning for both kinds of account.
                    listOf(if (esEmpresa) "Tarjetas" else "Inicio", "Favoritos", "Métricas", "Privacidad", "Info")
                        .forEachIndexed { i, label ->
                            Tab(selected = tab == i, onClick = { SoundManager.tap(); tab = i },
                                text = { Text(label, fontWeight = if (tab == i) FontWeight.Bold else FontWeight.Medium) })
                        }
                }
                Spacer(Modifier.height(16.dp))
            }
            item {
                // Rebuilt on each composition so it carries the current lists and flags; a card id
                // chosen inside a tab is forwarded to onTarjetasClick.
                val tabContent = MiCuentaTabContent(
                    esEmpresa, cargandoTarjetas.value, tarjetas.value, onLugarClick, { id -> onTarjetasClick(id) },
                    onMensajesClick, onCursosClick, onComunidadesClick, onGoldClick, cargandoFavoritos, favoritos,
                    onVerDetalleLugar, resumen, estOrigen, tarjetasCount.intValue
                )
                // AnimatedContent animates from the old index to the new one when tab changes, and
                // invoke(t) renders the content for that index.
                AnimatedContent(targetState = tab, label = "miCuentaTab") { t -> with(tabContent) { invoke(t) } }
            }

            // ── Eventos destacados
            if (eventos.value.isNotEmpty()) {
                item { Seccion("Eventos destacados") }
                item {
                    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The tapped event is serialized with Gson and passed to the detail
                        // callback as a JSON string.
                        items(eventos.value) { ev -> EventoCard(ev) { onVerDetalleLugar(Gson().toJson(ev)) } }
                    }
                }
            }

            // ── Mensajes recientes
            if (conversaciones.value.isNotEmpty()) {
                item { Seccion("Mensajes", "Ver todos", onMensajesClick) }
                items(conversaciones.value.take(3)) { c ->
                    ConversacionFila(c) {
                        // A missing place name becomes "Chat" and a missing id an empty string;
                        // the parent name passed from here is always empty.
                        onChatClick(c.lugarId, c.lugarNombre ?: "Chat", c.id ?: "", c.soyDueno, "")
                    }
                }
            }

            // ── Alianzas
            if (alianzas.value.isNotEmpty()) {
                item { Seccion("Alianzas") }
                // Tapping sets alianzaAbierta, which opens the bottom sheet composed after the
                // Scaffold.
                items(alianzas.value) { a ->
                    MenuFila("\uE478", a.titulo ?: "", a.lugarNombre) { alianzaAbierta.value = a }
                }
            }

            // ── Premium
            if (!esGold) {
                item { Seccion("Falalá Premium") }
                item {
                    // PremiumSection gets showTelefonoSheet, and setting it true is turned into
                    // onGoldClick by the effect above.
                    Column(Modifier.padding(horizontal = 16.dp)) { PremiumSection(loadingCheckout, checkoutError, showTelefonoSheet) }
                }
            }

            // ── Menú de la cuenta
            item { Seccion("Tu cuenta") }
            // Passing null opens the cards screen with no preselected card, unlike the tab
            // content, which passes an id.
            item { MenuFila("\uE296", "Mis tarjetas", null) { onTarjetasClick(null) } }
            item { MenuFila("\uE3D4", "Publicar mi lugar", null, onClick = onLugarClick) }
            item { MenuFila("\uE150", "Mis métricas", null, onClick = onMetricasClick) }
            item { MenuFila("\uE2A8", "Mis favoritos", null, onClick = onFavoritosClick) }
            item { MenuFila("\uE0F6", "Cursos", null, onClick = onCursosClick) }
            item { MenuFila("\uE168", "Foro de padres", null, onClick = onForoClick) }
            item { MenuFila("\uE44E", "Falalá Gold", null, onClick = onGoldClick) }
            item { MenuFila("\uE29E", "Facturas", null, onClick = onFacturasClick) }
            item { MenuFila("\uE10E", "Pagos Nequi", null, onClick = onNequiClick) }
            item { MenuFila("\uE0C6", "Transferencias", null, onClick = onTransferenciasClick) }
            // RedDanger differs from TextPrimary, so MenuFila tints the icon red as well as the
            // title.
            item { MenuFila("\uE42A", "Cerrar sesión", null, RedDanger, onLogout) }
        }
    }

    // ── Alianza abierta: tarjeta con el botón de canje
    alianzaAbierta.value?.let { a ->
        ModalBottomSheet(
            onDismissRequest = { alianzaAbierta.value = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = SurfaceW
        ) {
            // The column scrolls on its own so a tall alliance card fits inside the fully expanded
            // sheet.
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // AlianzaCard receives the token only for a logged-in profile and null otherwise.
                AlianzaCard(a, a.imagenUrl, if (profile.isLoggedIn()) token else null, canje, generando, showQr)
            }
        }
    }

    // ── QR del canje generado
    val c = canje.value
    // The dialog needs both the flag and a redemption map; closing it clears only showQr, so canje
    // is kept.
    if (showQr.value && c != null) {
        // A missing or non-string "codigo" shows as empty text.
        val codigo = c["codigo"] as? String ?: ""
        AlertDialog(
            onDismissRequest = { showQr.value = false },
            containerColor = SurfaceW,
            title = { Text("Tu código de canje", fontWeight = FontWeight.ExtraBold) },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                    // The QR encodes "qrData" when it is a string and falls back to the code
                    // itself.
                    QrCodigo((c["qrData"] as? String) ?: codigo, Modifier.size(200.dp))
                    Spacer(Modifier.height(12.dp))
                    Text(codigo, color = FalalaBlue, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp)
                    Spacer(Modifier.height(6.dp))
                    Text("Muéstralo en el lugar para recibir tu descuento.", color = TextSecondary, fontSize = 12.sp)
                }
            },
            confirmButton = { TextButton(onClick = { showQr.value = false }) { Text("Cerrar") } }
        )
    }
}

@Composable
private fun Seccion(titulo: String, accion: String? = null, onAccion: () -> Unit = {}) {
    // The title's weight(1f) pushes the optional action text to the right edge.
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 24.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(titulo, color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // The action link is drawn only when accion is given, and its tap plays the tap sound
        // before onAccion.
        if (accion != null) {
            Text(accion, color = FalalaBlue, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable { SoundManager.tap(); onAccion() })
        }
    }
}

@Composable
private fun MenuFila(icon: String, titulo: String, detalle: String?, color: Color = TextPrimary, onClick: () -> Unit) {
    // Clip comes before background and border so the white fill follows the 14dp corners; the
    // padding after clickable keeps the touch area covering the whole row.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).clip(RoundedCornerShape(14.dp))
            .background(Color.White).border(1.dp, CardBorder, RoundedCornerShape(14.dp))
            .clickable { SoundManager.tap(); onClick() }.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Rows with the default text color get a blue icon, and any other color, such as the
        // logout row's, tints the icon to match.
        PhosphorIcon(icon, tint = if (color == TextPrimary) FalalaBlue else color, size = 20.sp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(titulo, color = color, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // The detail line is skipped for null or blank text.
            if (!detalle.isNullOrBlank()) Text(detalle, color = TextSecondary, fontSize = 12.sp)
        }
    }
}

@Composable
private fun EventoCard(ev: Lugar, onClick: () -> Unit) {
    Column(
        Modifier.width(180.dp).clip(RoundedCornerShape(14.dp)).background(Color.White)
            .border(1.dp, CardBorder, RoundedCornerShape(14.dp)).clickable { SoundManager.tap(); onClick() }
    ) {
        // A missing cover leaves the gray 110dp box in place, so cards in the row keep the same
        // height.
        AsyncImage(
            model = ev.imagenes?.portada, contentDescription = ev.nombre,
            modifier = Modifier.fillMaxWidth().height(110.dp).background(Color(0xFFF4F4F4)), contentScale = ContentScale.Crop
        )
        // Names are cut at two lines with an ellipsis so the text fits the 180dp card.
        Text(ev.nombre ?: "", color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 2,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(10.dp))
    }
}

@Composable
private fun ConversacionFila(c: ChatConversacion, onClick: () -> Unit) {
    // Owner and non-owner conversations get different icons, and an unread count above zero is
    // appended, e.g. "Parque (3)".
    MenuFila(
        if (c.soyDueno) "\uE296" else "\uE168",
        (c.lugarNombre ?: "Chat") + if (c.noLeidos > 0) " (${c.noLeidos})" else "",
        c.ultimoTexto,
        onClick = onClick
    )
}

/** QR del texto dado, dibujado módulo a módulo. */
@Composable
private fun QrCodigo(data: String, modifier: Modifier) {
    // Encoding reruns only when data changes; a requested size of 0 lets the writer choose its own
    // matrix size, and a failed encode yields null.
    val matriz = remember(data) { runCatching { QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, 0, 0) }.getOrNull() }
    Canvas(modifier.background(Color.White)) {
        // With no matrix only the white background is drawn.
        val m = matriz ?: return@Canvas
        // One cell is the smaller canvas side divided by the matrix width, e.g. a 600 px canvas
        // and a 30-module matrix give 20 px cells, and rows use the same cell size.
        val celda = size.minDimension / m.width
        for (y in 0 until m.height) for (x in 0 until m.width) {
            if (m.get(x, y)) drawRect(Color.Black, Offset(x * celda, y * celda), Size(celda, celda))
        }
    }
}

private fun cargarFavoritosPerfil(
    token: String,
    cargando: MutableState<Boolean>,
    favoritos: MutableState<List<Map<String, Any>>>,
    context: android.content.Context
) {
    // A fresh cache skips the request and only clears the loading flag, leaving the cached
    // favorites on screen.
    if (AppCache.isFavoritosFresh()) { cargando.value = false; return }
    ApiClient.get().getFavoritos(token).enqueue(object : Callback<List<Map<String, Any>>> {
        override fun onResponse(call: Call<List<Map<String, Any>>>, response: Response<List<Map<String, Any>>>) {
            // The flag is cleared before the body check, so an error response also ends loading
            // while the list stays as it was.
            cargando.value = false
            val lista = response.body() ?: return
            favoritos.value = lista
            // A received list replaces the shown favorites and is written to AppCache with the
            // context.
            AppCache.putFavoritos(lista, context)
        }
        // A network failure only ends loading.
        override fun onFailure(call: Call<List<Map<String, Any>>>, t: Throwable) { cargando.value = false }
    })
}

private fun cargarBannerPromo(token: String, banner: MutableState<BannerPromocional?>) {
    ApiClient.get().bannerPromocional(token).enqueue(object : Callback<BannerPromocional> {
        override fun onResponse(call: Call<BannerPromocional>, response: Response<BannerPromocional>) {
            // An error response has a null body and so clears the banner, while a network failure
            // leaves it unchanged.
            banner.value = response.body()
        }
        override fun onFailure(call: Call<BannerPromocional>, t: Throwable) {}
    })
}
