/*
 * Shows the detail page for one course, whose data arrives as a JSON string that Gson decodes into
 * a loosely typed map read field by field with fallbacks. The plan check decides whether the
 * header shows a gold lock panel or a video, and whether chapter rows switch the video or call
 * onGoldClick. The selected chapter index and the main video URL together pick the URL handed to
 * CursoVideoPlayer. That player keeps one ExoPlayer per URL, sizes itself to the video's shape,
 * and reports watch progress to AnalyticsTracker when it leaves composition or its URL changes.
 */
package com.example.falalapp.ui.screen

import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import com.example.falalapp.UserProfile
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.component.bounceClick
import com.example.falalapp.ui.theme.BgLight
import com.example.falalapp.ui.theme.CyanLight
import com.example.falalapp.ui.theme.CyanPrimary
import com.example.falalapp.ui.theme.LocalAppTypography
import com.example.falalapp.ui.theme.SurfaceW
import com.example.falalapp.ui.theme.TextPrimary
import com.example.falalapp.ui.theme.TextSecondary
import com.google.gson.Gson

// ─────────────────────────────────────────────
// Detalle de curso
// ─────────────────────────────────────────────

internal val GoldC = Color(0xFF96E631)

/**
 * userProfile supplies the plan and the progress key. onBack is wired to the app bar arrow, and
 * onGoldClick to every tap target shown while access is denied.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CursoDetailScreen(userProfile: UserProfile, cursoJson: String, onBack: () -> Unit, onGoldClick: () -> Unit) {
    // Any parse failure, including JSON that is not an object, is caught and yields an empty map.
    // The screen then still renders, with the title "Curso", no chips and the book icon
    // placeholder. It is keyed on cursoJson, so decoding runs only when the string changes.
    val curso: Map<*, *> = remember(cursoJson) {
        runCatching { Gson().fromJson(cursoJson, Map::class.java) as Map<*, *> }.getOrElse { emptyMap<Any?, Any?>() }
    }
    val titulo = curso["titulo"]?.toString() ?: "Curso"
    val descripcion = curso["descripcion"]?.toString() ?: ""
    val categoria = curso["categoria"]?.toString() ?: ""
    val imagenUrl = curso["imagenUrl"]?.toString()?.takeIf { it.isNotBlank() }
    val videoUrl  = curso["videoUrl"]?.toString()?.takeIf { it.isNotBlank() }
    // Gson decodes untyped JSON numbers as doubles, so each value is cast to Number and truncated.
    // For example, 45.0 becomes 45 and shows the chip "45min", while a missing, non-numeric or
    // zero value hides the chip.
    val duracion = (curso["duracionMinutos"] as? Number)?.toInt() ?: 0
    val cursoId  = (curso["id"] as? Number)?.toLong() ?: 0L
    // Progress is tracked under the user id when it is non-blank, and otherwise under the value
    // returned by getOrCreateSessionId.
    val userKey  = userProfile.userId?.takeIf { it.isNotBlank() } ?: userProfile.getOrCreateSessionId()

    // Acceso por plan: si es curso gold y el usuario no es gold/premium, bloquear
    val esGoldCurso = curso["tipo"]?.toString() == "gold"
    // A null plan counts as "free", and only "gold" or "premium" unlock gold courses. So plan
    // "free" with tipo "gold" gives puedeVer false, while a course with any other tipo is viewable
    // on every plan.
    val plan = userProfile.userPlan ?: "free"
    val accesoGold = plan == "gold" || plan == "premium"
    val puedeVer = !esGoldCurso || accesoGold

    // Capítulos con video; las entradas sin videoUrl se descartan
    val capitulos: List<Capitulo> = remember(curso) {
        val raw = curso["capitulos"] as? List<*> ?: return@remember emptyList()
        raw.mapNotNull { item ->
            val cap = item as? Map<*, *> ?: return@mapNotNull null
            // A chapter is skipped when it is not a map or its videoUrl is missing or blank, so
            // indices into capitulos count only playable chapters. A missing title becomes
            // "Capítulo", and durations truncate the same way as duracion.
            val vid = cap["videoUrl"]?.toString()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            Capitulo(cap["titulo"]?.toString() ?: "Capítulo", vid, (cap["duracionMin"] as? Number)?.toInt() ?: 0)
        }
    }
    // -1 means no chapter has been chosen. The index has no remember key, so the range check below
    // makes a stale or out-of-range value fall through to the main video, then the first chapter,
    // then null.
    var capIndex by remember { mutableIntStateOf(-1) }
    // URL activa: cap seleccionado > videoUrl principal > primer capítulo
    val urlActiva: String? = when {
        capIndex >= 0 && capIndex < capitulos.size -> capitulos[capIndex].videoUrl
        videoUrl != null -> videoUrl
        else -> capitulos.firstOrNull()?.videoUrl
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = titulo, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SurfaceW),
            )
        },
        containerColor = BgLight,
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {

            // ── Video principal o imagen / bloqueo ───────────────────────
            item {
                when {
                    // The lock panel takes precedence over any video or image, and a tap anywhere
                    // in it calls onGoldClick.
                    !puedeVer -> Box(
                        modifier = Modifier
                            .fillMaxWidth().height(200.dp).background(Color(0xFF1A1400)).clickable { onGoldClick() },
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("👑", fontSize = 48.sp)
                            Text("Contenido Gold", color = GoldC, fontWeight = FontWeight.Bold)
                            Text("Upgrádate para ver este curso", color = GoldC.copy(alpha = 0.7f), style = LocalAppTypography.current.bodySmall)
                        }
                    }
                    // Reached only when access is granted. A null URL falls through to the cover
                    // image, and with no image to the book icon box.
                    urlActiva != null -> CursoVideoPlayer(url = urlActiva, cursoId = cursoId, userKey = userKey)
                    imagenUrl != null -> AsyncImage(
                        model = imagenUrl, contentDescription = null,
                        modifier = Modifier.fillMaxWidth().height(220.dp),
                        contentScale = ContentScale.Crop,
                    )
                    else -> Box(
                        modifier = Modifier.fillMaxWidth().height(200.dp).background(CyanLight),
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Default.MenuBook, contentDescription = null, tint = CyanPrimary, modifier = Modifier.size(48.dp)) }
                }
            }

            // ── Info del curso ───────────────────────────────────────────
            item {
                Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(titulo, fontWeight = FontWeight.ExtraBold, fontSize = 20.sp, color = TextPrimary)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each chip appears only when its value is present, so an empty row still
                        // takes up the spacing but draws nothing.
                        if (categoria.isNotBlank()) Surface(shape = RoundedCornerShape(8.dp), color = CyanLight) { Text(categoria, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp), style = LocalAppTypography.current.labelSmall, color = CyanPrimary, fontWeight = FontWeight.SemiBold) }
                        if (duracion > 0) Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFFF3F4F6)) { Text("${duracion}min", modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp), style = LocalAppTypography.current.labelSmall, color = TextSecondary) }
                        if (esGoldCurso) Surface(shape = RoundedCornerShape(8.dp), color = GoldC.copy(alpha = 0.15f)) { Text("👑 Gold", modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp), style = LocalAppTypography.current.labelSmall, color = GoldC, fontWeight = FontWeight.SemiBold) }
                    }
                    if (descripcion.isNotBlank()) Text(descripcion, style = LocalAppTypography.current.bodyMedium, color = TextSecondary)
                }
            }

            // ── Capítulos (si tiene) ─────────────────────────────────────
            if (capitulos.isNotEmpty()) {
                item { Text("Capítulos", fontWeight = FontWeight.Bold, fontSize = 16.sp, color = TextPrimary, modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) }
                items(capitulos.size) { i ->
                    val cap = capitulos[i]
                    // With no chapter chosen, the first row is highlighted only when there is no
                    // main video. This matches the urlActiva fallback, which plays chapter 0 in
                    // exactly that case.
                    val isSelected = if (capIndex >= 0) i == capIndex else (videoUrl == null && i == 0)
                    // Only the lock icon and the dimmed title depend on locked, so the first row
                    // keeps its play icon even without access.
                    val locked = !puedeVer && i > 0
                    // Without access, a tap on any row, the first included, calls onGoldClick.
                    // Otherwise the tap stores i, and urlActiva switches the player to that
                    // chapter.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth().background(if (isSelected) CyanLight else Color.Transparent)
                            .clickable { if (puedeVer) capIndex = i else onGoldClick() }
                            .padding(horizontal = 20.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Icon(
                            if (locked) Icons.Default.Lock else Icons.Default.PlayCircle,
                            contentDescription = null,
                            tint = if (locked) GoldC else CyanPrimary,
                            modifier = Modifier.size(24.dp),
                        )
                        Text(cap.titulo, color = if (locked) TextSecondary else TextPrimary, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold)
                    }
                }
            }

            item { Spacer(modifier = Modifier.height(32.dp)) }
        }
    }
}

/**
 * A new url builds a new ExoPlayer, and the DisposableEffect keyed on that player disposes of the
 * old one after reporting its progress. The defaults of 0 and a blank key skip progress reporting
 * entirely.
 */
@Composable
internal fun CursoVideoPlayer(url: String, cursoId: Long = 0L, userKey: String = "") {
    val ctx = LocalContext.current
    // Starts at 16:9 until the first video size arrives. It has no key, so the previous video's
    // ratio stays in place until the new video reports its size.
    var ratio by remember { mutableStateOf(16f / 9f) }
    // Starts true to match playWhenReady and resets for each new url. It changes only in the tap
    // handler below, so it drives the paused overlay without reading the player's own state.
    var isPlaying by remember(url) { mutableStateOf(true) }
    val player = remember(url) {
        ExoPlayer.Builder(ctx).build().apply {
            // Rutas relativas se resuelven contra el servidor de la app
            setMediaItem(MediaItem.fromUri(if (url.startsWith("/")) "https://app.example$url" else url))
            // Preparing with playWhenReady set means playback starts as soon as media is ready,
            // with no tap needed.
            prepare(); playWhenReady = true
        }
    }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // Zero sizes are ignored so the ratio never divides by zero. For example, 1920 by
                // 1080 gives about 1.78.
                if (videoSize.width > 0 && videoSize.height > 0) ratio = videoSize.width.toFloat() / videoSize.height
            }
        }
        player.addListener(listener)
        onDispose {
            // Progress is sent only for a positive course id and a non-blank key. It is read
            // before release, while the player still holds its duration and position.
            if (cursoId > 0L && userKey.isNotBlank()) {
                val dur = player.duration.coerceAtLeast(1L)
                val pos = player.currentPosition.coerceAtLeast(0L)
                // Integer division truncates the percentage: 30000 ms into a 120000 ms video gives
                // 3000000 / 120000 = 25. Duration is floored at 1 to avoid dividing by zero, and
                // position is floored at 0.
                val pct = ((pos * 100L) / dur).toInt()
                com.example.falalapp.data.AnalyticsTracker.trackCursoProgress(
                    cursoId = cursoId, userKey = userKey,
                    progreso = pct, capituloActual = 0, completado = false,
                )
            }
            // The listener is removed before release so no size callback updates ratio from a
            // released player.
            player.removeListener(listener)
            player.release()
        }
    }
    // The ratio is clamped between 0.5 and 2.2. A 1080 by 1920 portrait video keeps about 0.56,
    // while a 1:3 strip is shown at 0.5.
    Box(
        modifier = Modifier.fillMaxWidth().aspectRatio(ratio.coerceIn(0.5f, 2.2f)).background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        // The factory runs when the view is first created and attaches its TextureView to the
        // player captured at that moment.
        AndroidView(factory = { c -> TextureView(c).also { player.setVideoTextureView(it) } }, modifier = Modifier.fillMaxSize())
        Box(
            modifier = Modifier.fillMaxSize().bounceClick(0.98f) {
                // The transparent overlay covers the video, so a tap anywhere toggles play and
                // pause and updates isPlaying to match.
                if (player.isPlaying) { player.pause(); isPlaying = false } else { player.play(); isPlaying = true }
            },
        )
        // The glyph is drawn only while playback is paused by a tap.
        if (!isPlaying) PhosphorIcon("\uE3D2", tint = Color.White.copy(0.9f), size = 56.sp)
    }
}
