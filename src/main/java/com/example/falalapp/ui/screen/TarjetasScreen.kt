/*
 * Shows and edits the owner's cards. It fetches the cards whenever the selected id or a reload
 * counter changes, derives the selected tarjeta from that list, and keeps a TarjetaForm tied to
 * the selected id. A second effect keyed on the tarjeta loads its metrics, social numbers, reviews
 * and per-video and per-photo stats into separate states. The LazyColumn shows the cover header, a
 * tab bar and one of three tab bodies, while bottom sheets and a dialog above it are opened by
 * flags the tabs and rows set. Field edits are saved when their sheet closes, and media uploads
 * run on Dispatchers.IO and end in onMediaChanged, which triggers a new fetch.
 */
package com.example.falalapp.ui.screen

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.falalapp.AppCache
import com.example.falalapp.UserProfile
import com.example.falalapp.model.ImageStats
import com.example.falalapp.model.Resena
import com.example.falalapp.model.Tarjeta
import com.example.falalapp.model.TarjetaSocial
import com.example.falalapp.model.VideoStats
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.component.FalalImage
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.component.TarjetasPageSkeleton
import com.example.falalapp.ui.theme.falalaBlue
import com.example.falalapp.ui.theme.textPrimary
import com.example.falalapp.ui.theme.textSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * One tappable row of a bottom sheet; each caller closes its own sheet inside onClick before
 * acting.
 */
@Composable
private fun SheetOption(icon: String, label: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 24.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        PhosphorIcon(icon, tint = textPrimary, size = 18.sp)
        Text(label, color = textPrimary, fontSize = 15.sp)
    }
}

/**
 * Thumbnail row with its stats; the right-hand action button appears only when accion is given,
 * and accion also becomes that button's content description.
 */
@Composable
private fun MediaStatsRow(
    thumb: String?, titulo: String, stats: String, onOpen: () -> Unit,
    accion: String? = null, accionIcon: String = "", onAccion: () -> Unit = {},
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Tapping the thumbnail calls onOpen, which the callers use to open the viewer.
        FalalImage(thumb, titulo, Modifier.size(72.dp).clip(RoundedCornerShape(10.dp)).clickable(onClick = onOpen))
        Column(Modifier.weight(1f)) {
            Text(titulo, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(stats, color = textSecondary, fontSize = 12.sp)
        }
        if (accion != null) Box(
            Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).clickable(onClick = onAccion)
                .semantics { contentDescription = accion },
            contentAlignment = Alignment.Center,
        ) { PhosphorIcon(accionIcon, tint = textSecondary, size = 18.sp) }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TarjetasScreen(
    userProfile: UserProfile,
    onBack: () -> Unit,
    onCreateTarjeta: () -> Unit,
    onEditarTarjeta: (String) -> Unit,
    onPautar: (id: String, nombre: String) -> Unit,
    profileId: String?,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Bearer header value shared by every request and upload on this screen.
    val token = "Bearer ${userProfile.userToken}"
    val api = ApiClient.get()

    // A snapshot list, so clearing and refilling it in the callback recomposes the screen.
    val tarjetas = remember { mutableStateListOf<Tarjeta>() }
    val loading = remember { mutableStateOf(true) }
    // Starts at profileId when one is given; an empty string means no card is selected yet.
    val selectedId = remember { mutableStateOf(profileId ?: "") }
    // A counter whose only job is to change: bumping it restarts the list effect below.
    val recarga = remember { mutableIntStateOf(0) }
    // A new form is created whenever the selected id changes, so field values never carry over
    // from another card.
    val form = remember(selectedId.value) { TarjetaForm() }
    // Recomputed on each composition, so it stays null until the list contains the selected id.
    val tarjeta = tarjetas.firstOrNull { it.id == selectedId.value }

    // Save status text that guardarTarjeta updates and the card header shows.
    val autoSaveStatus = remember { mutableStateOf("") }
    val liveMetrics = remember { mutableStateOf<Tarjeta.Metricas?>(null) }
    val social = remember { mutableStateOf(TarjetaSocial()) }
    val resenasDueno = remember { mutableStateOf<Resena.Lista?>(null) }
    // Both stats maps are keyed by the media's position in the card's video list or gallery.
    val videoStats = remember { mutableStateMapOf<Int, VideoStats>() }
    val imageStats = remember { mutableStateMapOf<Int, ImageStats>() }
    val selectedTab = remember { mutableIntStateOf(0) }
    // Key of the field section being edited, or null when no edit sheet is open.
    val activeSheet = remember { mutableStateOf<String?>(null) }
    val showPautaSheet = remember { mutableStateOf(false) }
    val showMediaSheet = remember { mutableStateOf(false) }
    val showOptionsSheet = remember { mutableStateOf(false) }
    val showCompletitudSheet = remember { mutableStateOf(false) }
    val portadaLocalUri = remember { mutableStateOf<Uri?>(null) }
    val uploadingPortada = remember { mutableStateOf(false) }
    val uploadingMedia = remember { mutableStateOf(false) }
    val uploadingThumbnail = remember { mutableStateOf(false) }
    // Video whose menu sheet is open; thumbVideoIdx keeps the chosen index for the picker result,
    // with -1 meaning none.
    val thumbnailMenuVideoIndex = remember { mutableStateOf<Int?>(null) }
    val thumbVideoIdx = remember { mutableIntStateOf(-1) }
    // Combined viewer index with -1 meaning closed: videos take 0 up to the video count, photos
    // follow after them.
    val lightboxIndex = remember { mutableIntStateOf(-1) }

    // Long toast used as the error handler of the save call.
    val toast = { msg: String -> Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show() }
    // Drops the cached cards and bumps recarga, so the list is fetched again after an upload.
    val onMediaChanged: () -> Unit = { AppCache.invalidateTarjetas(); recarga.intValue++ }

    // Las tarjetas del dueño; la elegida (profileId o la primera) llena el formulario.
    LaunchedEffect(selectedId.value, recarga.intValue) {
        // Keyed on the selected id and recarga, so choosing another card or any media change
        // refetches the whole list.
        api.getMisTarjetas(token).enqueue(object : Callback<List<Tarjeta>> {
            override fun onResponse(c: Call<List<Tarjeta>>, r: Response<List<Tarjeta>>) {
                // A null body counts as an empty list, and the cache is written only for a
                // non-empty one.
                val lista = r.body() ?: emptyList()
                tarjetas.clear(); tarjetas.addAll(lista)
                if (lista.isNotEmpty()) AppCache.putTarjetas(lista, ctx)
                // When the selected id is not in the list, the first card is chosen, or "" if
                // there is none; e.g. profileId "42" with cards "7" and "9" selects "7", which
                // changes a key and runs this effect once more.
                if (lista.none { it.id == selectedId.value }) selectedId.value = lista.firstOrNull()?.id ?: ""
                // The same response is then handed to the form's list callback together with the
                // loading flag and the selected id.
                form.listCallback(loading, selectedId.value).onResponse(c, r)
            }
            // A failure only clears loading, which turns the skeleton into the empty state when no
            // card is shown.
            override fun onFailure(c: Call<List<Tarjeta>>, t: Throwable) { loading.value = false }
        })
    }
    // Métricas, social, reseñas y stats de cada video e imagen de la tarjeta elegida.
    LaunchedEffect(tarjeta) {
        // Keyed on the tarjeta itself, so it reruns whenever the derived card changes, including
        // after a refetch that returns different data.
        val t = tarjeta ?: return@LaunchedEffect
        val id = t.id ?: return@LaunchedEffect
        // A non-numeric id is sent as lugarId 0 to the reviews and stats requests.
        val lugarId = id.toIntOrNull() ?: 0
        api.getMetricasTarjeta(token, id).enqueue(object : Callback<Tarjeta.Metricas> {
            // Only a non-null body replaces the metrics, so failures keep whatever was shown
            // before.
            override fun onResponse(c: Call<Tarjeta.Metricas>, r: Response<Tarjeta.Metricas>) { r.body()?.let { liveMetrics.value = it } }
            override fun onFailure(c: Call<Tarjeta.Metricas>, e: Throwable) {}
        })
        // A cached social entry is shown first, and the request then refreshes it.
        AppCache.getSocial(id)?.let { social.value = it }
        api.getSocialStats(id).enqueue(TarjetaSocialCallback(id, social))
        api.getResenas(lugarId, 20).enqueue(ResenasCallback(resenasDueno))
        val videos = t.videos ?: emptyList()
        val galeria = t.imagenes?.galeria ?: emptyList()
        // One request covers all videos: three videos send three maps with videoIndex 0, 1 and 2,
        // and a card without videos sends nothing.
        if (videos.isNotEmpty()) api.batchVideoStats(token, videos.indices.map { mapOf("lugarId" to lugarId, "videoIndex" to it) })
            .enqueue(VideoBatchStatsCallback(videos, lugarId, videoStats))
        // Photos follow the same pattern with imageIndex over the gallery.
        if (galeria.isNotEmpty()) api.batchImageStats(token, galeria.indices.map { mapOf("lugarId" to lugarId, "imageIndex" to it) })
            .enqueue(ImageStatsCallback(galeria, lugarId, imageStats))
    }
    // La píldora de completitud lleva a la pestaña Info, donde está el detalle.
    LaunchedEffect(showCompletitudSheet.value) {
        // The flag is reset after switching to tab 2 so the pill can trigger the switch again
        // later.
        if (showCompletitudSheet.value) { selectedTab.intValue = 2; showCompletitudSheet.value = false }
    }

    // The picked image shows at once through portadaLocalUri while the upload runs on the IO
    // dispatcher; a cancelled pick or a missing card does nothing.
    val portadaPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val t = tarjeta
        if (uri != null && t != null) {
            portadaLocalUri.value = uri
            uploadingPortada.value = true
            scope.launch(Dispatchers.IO) { uploadPortada(ctx, uri, token, t, uploadingPortada, onMediaChanged) }
        }
    }
    // Gallery uploads raise only their own flag and rely on onMediaChanged's refetch to show the
    // new photo.
    val galleryPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val t = tarjeta
        if (uri != null && t != null) {
            uploadingMedia.value = true
            scope.launch(Dispatchers.IO) { uploadTarjetaImage(ctx, uri, token, t, uploadingMedia, onMediaChanged) }
        }
    }
    // Reads thumbVideoIdx, which the video menu sets before launching this picker; a negative
    // index makes the result be ignored.
    val thumbPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val t = tarjeta
        val vIdx = thumbVideoIdx.intValue
        if (uri != null && t != null && vIdx >= 0) {
            uploadingThumbnail.value = true
            scope.launch(Dispatchers.IO) { uploadThumbnail(ctx, uri, token, t, vIdx, uploadingThumbnail, onMediaChanged) }
        }
    }

    Box(Modifier.fillMaxSize().background(Color.White)) {
        // Without a card the screen shows the skeleton while loading and the empty state
        // afterwards, and return@Box skips the list and every sheet.
        if (tarjeta == null) {
            if (loading.value) TarjetasPageSkeleton()
            else Column(
                Modifier.fillMaxSize().padding(32.dp),
                verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Aún no tienes tarjetas", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                Button(onClick = onCreateTarjeta, colors = ButtonDefaults.buttonColors(containerColor = falalaBlue)) { Text("Crear tarjeta") }
                TextButton(onClick = onBack) { Text("Volver") }
            }
            return@Box
        }
        // tarjeta is smart-cast to non-null from here on; a null id becomes "" for the save and
        // navigation calls.
        val id = tarjeta.id ?: ""
        val allVideos = tarjeta.videos ?: emptyList()
        val galeria = tarjeta.imagenes?.galeria ?: emptyList()
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                Box {
                    // A locally picked cover takes precedence over the server URL for as long as
                    // this screen stays composed.
                    FalalImage(portadaLocalUri.value ?: tarjeta.portadaUrl, null, Modifier.fillMaxWidth().height(214.dp))
                    TarjetaProfileItemContent(
                        onBack, tarjeta, tarjeta.portadaUrl, allVideos, form.horarios, portadaPicker, portadaLocalUri,
                        form.descripcion, form.telefono, form.whatsapp, form.descripcionLarga, showCompletitudSheet,
                        uploadingPortada, showOptionsSheet,
                    )
                }
            }
            item {
                TarjetaProfileItem(
                    tarjeta, form.ciudad.value, autoSaveStatus.value, form.nombre.value, form.descripcion.value,
                    liveMetrics.value, selectedTab.intValue, { selectedTab.intValue = it },
                    { showPautaSheet.value = it }, { showMediaSheet.value = it }, ctx,
                )
            }
            // Tab 0 lists videos, tab 1 photos, and any other index shows the editable info form.
            when (selectedTab.intValue) {
                0 -> {
                    item {
                        val s = social.value
                        Text("${s.videoVistas} reproducciones · ${s.likes} me gusta · ${s.comentarios} comentarios",
                            color = textSecondary, fontSize = 12.sp, modifier = Modifier.padding(16.dp))
                    }
                    // Rows show zeros until the batch stats arrive; the open and menu actions are
                    // remembered per index.
                    items(allVideos.size) { i ->
                        val st = videoStats[i]
                        MediaStatsRow(
                            allVideos[i].thumbnail ?: tarjeta.portadaUrl, "Video ${i + 1}",
                            "${st?.vistas ?: 0} vistas · ${st?.total ?: 0} me gusta · ${st?.comentarios ?: 0} comentarios",
                            remember(i) { LightboxOpenAction(i, lightboxIndex) },
                            "Opciones del video ${i + 1}", "\ue208", remember(i) { ThumbnailMenuTapAction(i, thumbnailMenuVideoIndex) },
                        )
                    }
                }
                1 -> {
                    item {
                        // The photos tab header combines the card's view count from social with
                        // the gallery size.
                        Text("${social.value.vistas} vistas de la tarjeta · ${galeria.size} fotos",
                            color = textSecondary, fontSize = 12.sp, modifier = Modifier.padding(16.dp))
                    }
                    items(galeria.size) { i ->
                        val st = imageStats[i]
                        MediaStatsRow(
                            galeria[i], "Foto ${i + 1}",
                            "${st?.vistas ?: 0} vistas · ${st?.total ?: 0} me gusta · ${st?.comentarios ?: 0} comentarios",
                            remember(allVideos, i) { LightboxOpenImageAction(allVideos, i, lightboxIndex) },
                        )
                    }
                }
                else -> item {
                    // The info tab receives the form's own states, so edits made there are what
                    // form.body() sends when a sheet closes.
                    with(
                        TarjetaProfileContent(
                            form.categorias, form.etiquetas, form.horarios, form.servicios, form.actividades,
                            form.instalaciones, tarjeta.portadaUrl, allVideos, resenasDueno, form.generoDirigido,
                            form.edadMin, form.edadMax, form.telefono, form.whatsapp, form.email, form.instagram,
                            form.facebook, form.web, form.seguridadPersonal, form.seguridadCamaras, form.seguridadPrimeros,
                            form.seguridadZonaSegura, form.comWifi, form.comCafeteria, form.comZonaEspera,
                            form.comEstacionamiento, portadaLocalUri, form.nombre, form.descripcion,
                            form.descripcionLarga, form.ciudad, activeSheet, form.precio, form.requiereReserva,
                        )
                    ) { Content() }
                }
            }
        }

        // ── Hoja de edición de un campo: al cerrarla se guarda (PUT) ──
        activeSheet.value?.let { key ->
            val cerrar = {
                activeSheet.value = null
                guardarTarjeta(token, id, form.body(), selectedId, autoSaveStatus, onError = toast) { AppCache.invalidateTarjetas() }
            }
            // Dismissing the sheet and tapping "Listo" both run cerrar, which closes the sheet and
            // saves form.body(); a successful save invalidates the card cache, and errors go to
            // the toast.
            ModalBottomSheet(onDismissRequest = cerrar, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
                Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
                    // The title is the label paired with the key in TARJETA_SECCIONES, or empty
                    // when the key is not listed.
                    Text(TARJETA_SECCIONES.firstOrNull { it.first == key }?.second ?: "", color = textPrimary,
                        fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 12.dp))
                    TarjetaFormSection(form, key)
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = cerrar, modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = falalaBlue)) { Text("Listo") }
                }
            }
        }

        // ── Pauta: cómo funciona, resultados y el paso a pautar ──
        if (showPautaSheet.value) {
            // Live metrics win, then the metrics inside the card, then an empty Metricas.
            val m = liveMetrics.value ?: tarjeta.metricas ?: Tarjeta.Metricas()
            // Six completeness checks: a short description of at least 30 trimmed characters, a
            // cover, at least one video, a telefono or whatsapp value, a long description of at
            // least 60 characters, and any horarios entry whose first value is true.
            val checks = listOf(
                form.descripcion.value.trim().length >= 30, !(portadaLocalUri.value?.toString() ?: tarjeta.portadaUrl).isNullOrBlank(),
                allVideos.isNotEmpty(), form.telefono.value.isNotBlank() || form.whatsapp.value.isNotBlank(),
                form.descripcionLarga.value.trim().length >= 60, form.horarios.values.any { it.first },
            )
            ModalBottomSheet(onDismissRequest = { showPautaSheet.value = false },
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
                // A blank form name falls back to the card's name, then to "".
                Button(
                    onClick = { showPautaSheet.value = false; onPautar(id, form.nombre.value.ifBlank { tarjeta.nombre ?: "" }) },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = falalaBlue),
                ) { Text(if (tarjeta.pautado) "Gestionar pauta" else "Ir a pautar") }
                // The completeness fraction is the true checks over 6, e.g. four true checks give
                // about 0.67.
                PautaSheetContent(
                    showPautaSheet, m.costo_view, m.costo_click, m.impresiones, m.views, m.clicks, m.chats, m.likes,
                    m.comentarios, m.ctr, m.tasa_conversion, m.cpc, m.cpa, m.cpm, checks.count { it } / 6f,
                    allVideos.size, galeria.size,
                )
            }
        }

        // ── Subir medios ──
        if (showMediaSheet.value) {
            ModalBottomSheet(onDismissRequest = { showMediaSheet.value = false }) {
                // Each option closes the sheet before launching its picker, which accepts any
                // image type.
                SheetOption("\ue2cc", "Cambiar portada") { showMediaSheet.value = false; portadaPicker.launch("image/*") }
                SheetOption("\ue836", "Subir foto a la galería") { showMediaSheet.value = false; galleryPicker.launch("image/*") }
                Spacer(Modifier.height(24.dp))
            }
        }

        // ── Menú de un video: su miniatura ──
        thumbnailMenuVideoIndex.value?.let { vIdx ->
            ModalBottomSheet(onDismissRequest = { thumbnailMenuVideoIndex.value = null }) {
                // The index has to be stored in thumbVideoIdx before launch, because the picker
                // callback reads it from there.
                SheetOption("\ue2cc", "Cambiar miniatura") {
                    thumbnailMenuVideoIndex.value = null
                    thumbVideoIdx.intValue = vIdx
                    thumbPicker.launch("image/*")
                }
                Spacer(Modifier.height(24.dp))
            }
        }

        // ── Opciones de la tarjeta ──
        if (showOptionsSheet.value) {
            ModalBottomSheet(onDismissRequest = { showOptionsSheet.value = false }) {
                SheetOption("\ue3b4", "Editar tarjeta") { showOptionsSheet.value = false; onEditarTarjeta(id) }
                SheetOption("\ue3d6", "Crear otra tarjeta") { showOptionsSheet.value = false; onCreateTarjeta() }
                Spacer(Modifier.height(24.dp))
            }
        }

        // ── Visor: primero los videos, después las fotos ──
        if (lightboxIndex.intValue >= 0) {
            val idx = lightboxIndex.intValue
            // Indices below the video count are videos; e.g. with 3 videos, index 4 is gallery
            // item 1 and is labelled "Foto 2".
            val esVideo = idx < allVideos.size
            // A photo index past the end of the gallery gives a null URL instead of an exception.
            val url = if (esVideo) allVideos[idx].thumbnail ?: tarjeta.portadaUrl else galeria.getOrNull(idx - allVideos.size)
            val st = if (esVideo) videoStats[idx]?.let { Triple(it.vistas, it.total, it.comentarios) }
                     else imageStats[idx - allVideos.size]?.let { Triple(it.vistas, it.total, it.comentarios) }
            // Dismissing the dialog or tapping "Cerrar" resets the index to -1, which removes the
            // dialog.
            Dialog(onDismissRequest = { lightboxIndex.intValue = -1 }) {
                Column(Modifier.clip(RoundedCornerShape(16.dp)).background(Color.Black).padding(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    FalalImage(url, if (esVideo) "Video ${idx + 1}" else "Foto ${idx - allVideos.size + 1}",
                        Modifier.fillMaxWidth().height(360.dp))
                    Text("${st?.first ?: 0} vistas · ${st?.second ?: 0} me gusta · ${st?.third ?: 0} comentarios",
                        color = Color.White, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
                    TextButton(onClick = { lightboxIndex.intValue = -1 }) { Text("Cerrar", color = Color.White) }
                }
            }
        }
    }
}
