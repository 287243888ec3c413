/*
 * Builds the body of each account tab with Jetpack Compose. The class receives flags, lists, state
 * holders and click callbacks, and its invoke chooses a layout from a tab index between 0 and 4.
 * The private composables below draw the pieces: the card carousel, the shortcut grid, the
 * favourites grid, the origin filter, bar and mini stats, and the static privacy and info panels.
 * favoritos, cargandoFavoritos, resumen and estOrigen are MutableState objects read during
 * composition, so writing to them recomposes the tab. estOrigen is written by OrigenSeg and read
 * by pick, which switches the reach metrics between total, organic and paid. Every tap target in
 * the file calls SoundManager.tap() before it calls its callback.
 */
package com.example.falalapp.ui.screen

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import coil.compose.AsyncImage
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.component.TarjetaCardSkeleton
import com.example.falalapp.ui.component.bounceClick
import com.example.falalapp.ui.theme.FalalaBlueLight
import com.example.falalapp.util.SoundManager
import com.google.gson.Gson
import com.example.falalapp.model.MetricasResumen
import com.example.falalapp.model.Tarjeta
import com.example.falalapp.ui.component.IconBadge
import com.example.falalapp.ui.component.MetricInfo
import com.example.falalapp.ui.theme.CardBorder
import com.example.falalapp.ui.theme.FalalaBlue
import com.example.falalapp.ui.theme.TextPrimary
import com.example.falalapp.ui.theme.TextSecondary

/**
 * The plain Boolean, List and Int parameters are fixed values for this instance, so the caller
 * must build a new instance to change them. The MutableState and MutableIntState parameters are
 * shared with the caller, and writes from either side are seen by both.
 */
internal class MiCuentaTabContent(
    val esEmpresa: Boolean,
    val cargandoTarjetas: Boolean,
    val tarjetas: List<Tarjeta>,
    val onCrearTarjetaClick: () -> Unit,
    val onTarjetasClick: (String) -> Unit,
    val onMensajesClick: () -> Unit,
    val onCursosClick: () -> Unit,
    val onComunidadesClick: () -> Unit,
    val onGoldClick: () -> Unit,
    val cargandoFavoritos: MutableState<Boolean>,
    val favoritos: MutableState<List<Map<String, Any>>>,
    val onLugarClick: (String) -> Unit,
    val resumen: MutableState<MetricasResumen?>,
    val estOrigen: MutableIntState,
    val tarjetasCount: Int
)  {
    // Filtro de origen: 0 = todo, 1 = solo orgánico (total - pago), 2 = solo pago
    val pick = { t: Int, p: Int -> when (estOrigen.intValue) { 1 -> (t - p).coerceAtLeast(0); 2 -> p; else -> t } }
    /**
     * Declared as an extension on AnimatedContentScope, so it can only be called where that scope
     * is the receiver. A tab index outside 0 to 4 matches no branch of the when below and draws
     * nothing.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(tab: Int) {
    when (tab) {
        // ── Tarjetas (empresa) e intereses
        0 -> Column {
            // ── Tus tarjetas
            if (esEmpresa) {
                // ── Carrusel de tarjetas
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The skeleton shows only when loading and no cards exist yet. If a reload
                    // starts while cards are already shown, the existing cards stay on screen
                    // instead of being replaced by placeholders.
                    if (cargandoTarjetas && tarjetas.isEmpty()) {
                        // Skeleton
                        items(2) { TarjetaCardSkeleton(Modifier.width(240.dp)) }
                    } else if (tarjetas.isEmpty()) {
                        // Sin tarjetas → tarjeta de crear
                        item { CrearTarjetaVacia(onClick = onCrearTarjetaClick) }
                    } else {
                        // Tarjetas existentes
                        items(tarjetas.size, key = { tarjetas[it].id }) { idx ->
                            TarjetaItem(tarjetas[idx], onTarjetasClick)
                        }
                        // The "new card" tile is always appended after the real cards. Keys come
                        // from tarjetas[it].id, and LazyRow requires every key to be unique, so
                        // two cards with the same id would break the list.
                        item { CrearTarjetaCard(onClick = onCrearTarjetaClick) }
                    }
                }
                // The hint appears only once loading has finished with an empty list. During the
                // skeleton phase (loading and empty) it stays hidden, so it never shows beside the
                // placeholders.
                if (!cargandoTarjetas && tarjetas.isEmpty()) {
                    Spacer(modifier = Modifier.height(10.dp))
                    Text("Publica tu lugar o servicio y deja que las familias te encuentren.",
                        color = TextSecondary, fontSize = 12.sp,
                        modifier = Modifier.padding(horizontal = 16.dp))
                }
                Spacer(modifier = Modifier.height(24.dp))
            }

            // ── ¿Interesado en...?
            InteresarSection(onMensajesClick, onCursosClick, onComunidadesClick, onGoldClick)
            Spacer(modifier = Modifier.height(24.dp))
        }

        // ── Favoritos
        1 -> Column {
            // The branch order matters: loading is checked before emptiness. While favourites
            // load, the spinner shows even if the list is still empty, and the "no favourites"
            // message never flashes during that time.
            when {
                cargandoFavoritos.value -> {
                    Box(Modifier.fillMaxWidth().padding(vertical = 64.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = FalalaBlue)
                    }
                }
                favoritos.value.isEmpty() -> {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(40.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        IconBadge("\uE2A8", size = 76.dp, iconSize = 34.sp, cornerRadius = 24.dp, elevation = 5.dp, contentDescription = "heart")
                        Spacer(modifier = Modifier.height(16.dp))
                        Text("Sin favoritos aún", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        Spacer(modifier = Modifier.height(6.dp))
                        Text("Guarda tus lugares preferidos para verlos aquí.", color = TextSecondary, fontSize = 13.sp)
                    }
                }
                else -> {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        // BoxWithConstraints supplies maxWidth, which FavoritosLista needs because
                        // it is an extension on BoxWithConstraintsScope and sizes its columns from
                        // that width.
                        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                            FavoritosLista(onLugarClick, favoritos)
                        }
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                }
            }
            // The shortcut section also appears in tab 0 for every user. Non-business users get it
            // repeated here under their favourites, while business users see it only in tab 0.
            if (!esEmpresa) {
                Spacer(modifier = Modifier.height(8.dp))
                InteresarSection(onMensajesClick, onCursosClick, onComunidadesClick, onGoldClick)
                Spacer(modifier = Modifier.height(24.dp))
            }
        }

        // ── Métricas
        2 -> Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // All metrics fall back to 0 when resumen is null or a field is missing, so this
                // tab can render before the summary arrives.
                val totales = resumen.value?.totales
                // pick reads estOrigen at call time, so the filter state is read during
                // composition. Example with impresiones 100 and impresiones_pago 30: filter 0
                // gives 100, filter 1 gives 70 and filter 2 gives 30. If the paid count exceeds
                // the total, for example 20 and 30, filter 1 is clamped to 0 instead of going
                // negative.
                val impresiones = pick(totales?.impresiones ?: 0, totales?.impresiones_pago ?: 0)
                val aperturas = pick(totales?.views ?: 0, totales?.views_pago ?: 0)
                val contactos = pick(totales?.contactos ?: 0, totales?.contactos_pago ?: 0)

                // Header + (i) + filtro de origen
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Tu acumulado", color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    MetricInfo("Acumulado", "El total acumulado de toda tu actividad. Usa el filtro pa ver todo, solo el alcance orgánico (gratis) o solo el de tu pauta (pago).")
                }
                // Writing the selected index back into estOrigen recomposes this branch, so the
                // three pick values above and the bars are recalculated with the new filter.
                OrigenSeg(estOrigen.intValue) { estOrigen.intValue = it }

                // Barras de alcance
                val maxAlcance = maxOf(impresiones, aperturas, contactos, 1)
                Column(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                        .background(Color.White).border(1.dp, CardBorder, RoundedCornerShape(16.dp))
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(13.dp)
                ) {
                    Text("Alcance", color = TextSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    BarStatRow("Impresiones", impresiones, maxAlcance)
                    BarStatRow("Aperturas", aperturas, maxAlcance)
                    BarStatRow("Contactos", contactos, maxAlcance)
                }

                // Interacción
                Column(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                        .background(Color.White).border(1.dp, CardBorder, RoundedCornerShape(16.dp))
                        .padding(16.dp)
                ) {
                    Text("Interacción", color = TextSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(modifier = Modifier.height(12.dp))
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        // These interaction counts are not passed through pick, so the origin
                        // filter does not affect them.
                        MiniStat("\uE2A8", compactN(totales?.likes ?: 0), "Me gusta")
                        MiniStat("\uE168", compactN(totales?.comentarios ?: 0), "Comentarios")
                        MiniStat("\uE17C", compactN(totales?.chats ?: 0), "Chats")
                    }
                }

                // Tarjetas
                Column(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                        .background(Color.White).border(1.dp, CardBorder, RoundedCornerShape(16.dp))
                        .padding(16.dp)
                ) {
                    Text("Tus tarjetas", color = TextSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(modifier = Modifier.height(12.dp))
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        // Active and inactive counts come from the loaded tarjetas list, but
                        // "Total" comes from the separate tarjetasCount parameter. The three
                        // figures add up only when both describe the same set of cards. Any estado
                        // other than exactly "activo", including null, is counted as inactive.
                        MiniStat("\uE1D2", tarjetas.count { it.estado == "activo" }.toString(), "Activas")
                        MiniStat("\uE296", tarjetasCount.toString(), "Total")
                        MiniStat("\uE3A0", tarjetas.count { it.estado != "activo" }.toString(), "Inactivas")
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
            }

        // ── Privacidad
        3 -> PrivacidadTab()

        // ── Información
        4 -> AppInfoTab()
    }
    }
}

// ── Piezas de las tabs ──────────────────────────────────────────────────────

/** "Crea tu primera tarjeta": ocupa el lugar del carrusel cuando no hay tarjetas. */
@Composable
private fun CrearTarjetaVacia(onClick: () -> Unit) {
    // Uses the same 240 by 218 dp footprint as TarjetaItem, so the empty state fills the slot one
    // real card would occupy in the carousel.
    Column(
        modifier = Modifier.width(240.dp).height(218.dp).clip(RoundedCornerShape(16.dp))
            .background(FalalaBlueLight).border(1.dp, CardBorder, RoundedCornerShape(16.dp))
            .bounceClick { SoundManager.tap(); onClick() }.padding(20.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        PhosphorIcon("\uE3D4", tint = FalalaBlue, size = 34.sp)
        Spacer(Modifier.height(10.dp))
        Text("Crea tu primera tarjeta", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

/** Tarjeta "+ Nueva tarjeta" al final del carrusel. */
@Composable
private fun CrearTarjetaCard(onClick: () -> Unit) {
    // Narrower than a real card (140 dp) but the same height, so the carousel row keeps a constant
    // height when this tile sits at its end.
    Column(
        modifier = Modifier.width(140.dp).height(218.dp).clip(RoundedCornerShape(16.dp))
            .background(Color.White).border(1.dp, CardBorder, RoundedCornerShape(16.dp))
            .bounceClick { SoundManager.tap(); onClick() }.padding(12.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        PhosphorIcon("\uE3D4", tint = FalalaBlue, size = 28.sp)
        Spacer(Modifier.height(8.dp))
        Text("Nueva tarjeta", color = FalalaBlue, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/** Una tarjeta del dueño en el carrusel; al tocarla abre sus tarjetas en esa. */
@Composable
private fun TarjetaItem(t: Tarjeta, onClick: (String) -> Unit) {
    // Tapping passes the card's id to onClick. This tile uses clickable, while the two create
    // tiles use bounceClick.
    Column(
        modifier = Modifier.width(240.dp).height(218.dp).clip(RoundedCornerShape(16.dp))
            .background(Color.White).border(1.dp, CardBorder, RoundedCornerShape(16.dp))
            .clickable { SoundManager.tap(); onClick(t.id) }
    ) {
        // The image area has a fixed height of 140 dp with Crop scaling, and the background colour
        // shows behind it while the image loads or when no image is drawn.
        AsyncImage(
            model = t.getPortadaUrl(), contentDescription = t.nombre,
            modifier = Modifier.fillMaxWidth().height(140.dp).background(Color(0xFFF4F4F4)),
            contentScale = ContentScale.Crop
        )
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            // A null name renders as an empty line, and a long name is cut to one line with an
            // ellipsis, which keeps the tile height fixed.
            Text(t.nombre ?: "", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            // The same exact comparison with "activo" as in the metrics tab decides the label and
            // its colour. Any other value, including null, reads "Inactiva".
            Text(if (t.estado == "activo") "Activa" else "Inactiva",
                color = if (t.estado == "activo") Color(0xFF5DA310) else TextSecondary, fontSize = 12.sp)
        }
    }
}

/** "¿Interesado en…?": accesos a mensajes, cursos, comunidades y Gold. */
@Composable
private fun InteresarSection(
    onMensajes: () -> Unit,
    onCursos: () -> Unit,
    onComunidades: () -> Unit,
    onGold: () -> Unit
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Text("¿Interesado en…?", color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        // The four entries are split by chunked(2) into two rows of two. Each tile has weight 1f,
        // so the tiles in a row share its width equally. If the list had an odd length, the last
        // tile would sit alone in its row and take the full width.
        listOf(
            Triple("\uE168", "Mensajes", onMensajes),
            Triple("\uE0F6", "Cursos", onCursos),
            Triple("\uE4D6", "Comunidades", onComunidades),
            Triple("\uE44E", "Falalá Gold", onGold)
        ).chunked(2).forEach { fila ->
            Row(Modifier.fillMaxWidth().padding(bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each Triple is destructured into icon, label and action. The order of its
                // elements must stay icon, label, callback.
                fila.forEach { (icon, label, onClick) ->
                    Row(
                        modifier = Modifier.weight(1f).clip(RoundedCornerShape(14.dp)).background(Color.White)
                            .border(1.dp, CardBorder, RoundedCornerShape(14.dp))
                            .clickable { SoundManager.tap(); onClick() }.padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        PhosphorIcon(icon, tint = FalalaBlue, size = 20.sp)
                        Spacer(Modifier.width(8.dp))
                        Text(label, color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}

/** Favoritos en dos columnas; tocar uno abre el lugar con su JSON. */
@Composable
private fun BoxWithConstraintsScope.FavoritosLista(
    onLugarClick: (String) -> Unit,
    favoritos: MutableState<List<Map<String, Any>>>
) {
    // The available width, minus the 16 dp padding on each side (32 dp) and the 12 dp gap, is
    // split in two. For example, a maxWidth of 360 dp gives (360 − 32 − 12) / 2 = 158 dp per
    // column, and the image below then gets 158 × 0.75 = 118.5 dp of height.
    val ancho = (maxWidth - 32.dp - 12.dp) / 2
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // With an odd number of favourites, the last row holds a single item. It keeps the
        // computed column width and starts at the left edge, instead of stretching.
        favoritos.value.chunked(2).forEach { fila ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                fila.forEach { lugar ->
                    val nombre = lugar["nombre"] as? String ?: "—"
                    // The cover URL is read from a nested "imagenes" map. The result is null when
                    // either level is missing or has another type, and the image area then keeps
                    // only its background colour.
                    val portada = (lugar["imagenes"] as? Map<*, *>)?.get("portada") as? String
                    Column(
                        Modifier.width(ancho).clip(RoundedCornerShape(14.dp)).background(Color.White)
                            .border(1.dp, CardBorder, RoundedCornerShape(14.dp))
                            .clickable { SoundManager.tap(); onLugarClick(Gson().toJson(lugar)) }
                    ) {
                        AsyncImage(
                            model = portada, contentDescription = nombre,
                            modifier = Modifier.fillMaxWidth().height(ancho * 0.75f).background(Color(0xFFF4F4F4)),
                            contentScale = ContentScale.Crop
                        )
                        Text(nombre, color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                            maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(10.dp))
                    }
                }
            }
        }
    }
}

/** Filtro de origen: 0 = todo, 1 = orgánico, 2 = pauta. */
@Composable
private fun OrigenSeg(selected: Int, onSelect: (Int) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0xFFF1F3F5)).padding(3.dp)
    ) {
        // Each label's index is the value passed to onSelect, so the list order must stay aligned
        // with the codes pick understands: 0 for all, 1 for organic, 2 for paid.
        listOf("Todo", "Orgánico", "Pauta").forEachIndexed { i, label ->
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                    .background(if (i == selected) Color.White else Color.Transparent)
                    .clickable { SoundManager.tap(); onSelect(i) }.padding(vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(label, color = if (i == selected) FalalaBlue else TextSecondary, fontSize = 13.sp,
                    fontWeight = if (i == selected) FontWeight.Bold else FontWeight.Medium)
            }
        }
    }
}

/** Etiqueta, valor y barra proporcional a max. */
@Composable
private fun BarStatRow(label: String, value: Int, max: Int) {
    // Merging descendants lets accessibility services read the label and the value together as one
    // item.
    Column(Modifier.semantics(mergeDescendants = true) {}) {
        Row(Modifier.fillMaxWidth()) {
            Text(label, color = TextPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
            Text(compactN(value), color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(6.dp))
        Box(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)).background(Color(0xFFF1F3F5))) {
            // The fill width is value / max. This stays within 0 to 1 as long as the caller passes
            // a max at least as large as the value, which the metrics tab guarantees through
            // maxOf.
            Box(Modifier.fillMaxWidth(value.toFloat() / max).fillMaxHeight().clip(RoundedCornerShape(4.dp)).background(FalalaBlue))
        }
    }
}

/** Icono, valor y etiqueta en una columna de igual ancho. */
@Composable
private fun RowScope.MiniStat(icon: String, value: String, label: String) {
    // weight(1f) gives every MiniStat in a row an equal share of its width, so three stats each
    // take a third.
    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
        PhosphorIcon(icon, tint = FalalaBlue, size = 20.sp)
        Spacer(Modifier.height(4.dp))
        Text(value, color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
        Text(label, color = TextSecondary, fontSize = 11.sp)
    }
}

@Composable
private fun PrivacidadTab() {
    // Static text only: this panel reads no state and takes no callbacks.
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Privacidad", color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text("Tu nombre, correo y ciudad se usan solo para mostrarte lugares cercanos y atender tus mensajes.",
            color = TextSecondary, fontSize = 13.sp, lineHeight = 19.sp)
        Text("Los lugares ven tu nombre únicamente cuando les escribes por el chat.",
            color = TextSecondary, fontSize = 13.sp, lineHeight = 19.sp)
        Text("Al cerrar sesión se borran de este dispositivo tu sesión y los datos guardados.",
            color = TextSecondary, fontSize = 13.sp, lineHeight = 19.sp)
    }
}

@Composable
private fun AppInfoTab() {
    // Reading LocalContext ties this composable to the Android context that hosts it.
    val context = LocalContext.current
    // Sin BuildConfig: la versión se lee del paquete instalado.
    val version = remember(context) {
        // Any exception thrown by the package lookup becomes null, and versionName itself may also
        // be null. In both cases the text below shows a dash.
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
    }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Falalá", color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text("Planes, lugares y servicios para familias con niños.", color = TextSecondary, fontSize = 13.sp)
        // Shows the installed version string as returned, or a dash when no version could be read.
        Text("Versión ${version ?: "—"}", color = TextSecondary, fontSize = 13.sp)
    }
}

/** 999 → "999", 1500 → "1.5K", 2000000 → "2M". */
internal fun compactN(n: Int): String = formatTNum(n.toDouble())
