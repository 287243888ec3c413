/*
 * Renders one feed page. It takes a player from PlayerPool, binds it to a TextureView, and loads
 * the page's video URL while the feed is visible. The video plays only while the page is active;
 * leaving the page reports how much was watched. An overlay shows the place's name, likes, views,
 * comments and chat, with counts fetched from the server. ComentariosSheet lists, posts and
 * deletes comments, and applyCenterCrop scales the texture to cover the view.
 */
package com.example.falalapp.ui.screen

import android.graphics.Matrix
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import coil.compose.AsyncImage
import com.example.falalapp.AppAnalytics
import com.example.falalapp.LocalFeedPreference
import com.example.falalapp.UserProfile
import com.example.falalapp.model.Lugar
import com.example.falalapp.model.VideoComentario
import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.component.PhosphorIcon
import com.example.falalapp.ui.theme.TextHint
import com.example.falalapp.ui.theme.TextPrimary
import com.example.falalapp.util.SoundManager

/**
 * Una página del feed: el video del lugar con un player del pool, y encima el nombre, el like,
 * los comentarios y el chat con el lugar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun VideoItem(
    modifier: Modifier,
    lugar: Lugar,
    videoIndex: Int,
    pool: PlayerPool,
    isActive: Boolean,
    isFeedActive: Boolean,
    userProfile: UserProfile,
    onLugarClick: () -> Unit,
    onChatClick: (Int, String) -> Unit,
) {
    val context = LocalContext.current
    // Recomputed only when the place or index changes. It can be null, and the prepare step then
    // skips loading.
    val url = remember(lugar, videoIndex) { videoUrlFor(lugar, videoIndex) }
    // Has no keys, so acquire runs once for the life of this page in composition. The result may
    // be null, and every use below checks for that.
    val player = remember { pool.acquire() }
    // Keyed on the player, so disposal runs once, when the page leaves composition.
    DisposableEffect(player) { VideoItemPlayerDisposable(player, pool) }

    // Stays false until the listener flips it. While false, the thumbnail covers the empty
    // texture.
    val videoReady = remember { mutableStateOf(false) }
    val textureRef = remember { mutableStateOf<TextureView?>(null) }
    DisposableEffect(player) {
        // With no player, a no-op disposable still gives the effect its required return value.
        if (player == null) VideoItemNoOpDisposable() else {
            val listener = VideoItemPlayerListener(videoReady, textureRef)
            player.addListener(listener)
            VideoItemListenerDisposable(player, listener)
        }
    }
    // Con el feed a la vista se prepara el video, salvo que el player ya lo tenga.
    LaunchedEffect(player, url, isFeedActive) {
        // Skips pages whose player already holds this URL. Calling setMediaItem again would
        // replace the item and throw away what was already buffered.
        if (player != null && url != null && isFeedActive && !isPreloading(player, url)) {
            player.setMediaItem(MediaItem.fromUri(url))
            player.prepare()
        }
    }

    val token = userProfile.userToken
    // Null without a session, so stats and likes are requested anonymously or, for likes, not at
    // all.
    val bearer = token?.let { "Bearer $it" }
    val liked = remember { mutableStateOf(false) }
    val likeCount = remember { mutableIntStateOf(0) }
    val viewCount = remember { mutableIntStateOf(0) }
    // Stats load only while the feed is visible. They reload when it becomes visible again or the
    // page changes.
    LaunchedEffect(lugar.id, videoIndex, isFeedActive) {
        if (isFeedActive) ApiClient.get().getVideoStats(bearer, lugar.id, videoIndex)
            .enqueue(PageOverlayStatsCallback(liked, likeCount, viewCount))
    }

    // Reproduce solo la página activa; al dejarla se cuenta la vista y lo visto enseña al feed.
    val fueActivo = remember { mutableStateOf(false) }
    // fueActivo makes the view post happen once per composition. Every later deactivation reports
    // a watched fraction. The duration > 0 guard skips unknown or zero durations and avoids
    // dividing by zero.
    LaunchedEffect(isActive) {
        // Runs on every activation change, so only the active page plays.
        player?.playWhenReady = isActive
        if (isActive && !fueActivo.value) {
            fueActivo.value = true
            AppAnalytics.videoVisto()
            ApiClient.get().postVideoView(mapOf(
                "lugarId" to lugar.id.toString(),
                "videoIndex" to videoIndex.toString(),
                "sessionId" to userProfile.getOrCreateSessionId(),
            )).enqueue(VideoItemCallback())
        } else if (!isActive && fueActivo.value && player != null && player.duration > 0) {
            // For example, position 15000 ms of 60000 ms gives 0.25. coerceIn caps a position
            // reported past the end at 1.
            val fraction = (player.currentPosition.toFloat() / player.duration).coerceIn(0f, 1f)
            LocalFeedPreference.get(context).onVideoWatched(lugar, fraction)
        }
    }

    val showComments = remember { mutableStateOf(false) }

    Box(modifier.background(Color.Black)) {
        // The factory runs once per view. It stores the texture for the listener and attaches the
        // player, when there is one, to draw into it.
        AndroidView(
            factory = { ctx ->
                TextureView(ctx).also {
                    textureRef.value = it
                    player?.setVideoTextureView(it)
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        // Uses the video's own thumbnail, falling back to the place's cover image.
        if (!videoReady.value) {
            AsyncImage(
                model = lugar.videos?.getOrNull(videoIndex)?.thumbnail ?: lugar.imagenes?.portada,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // Covers the left three quarters of the width. The tap is recorded in the feed preference
        // before navigating.
        Column(
            Modifier.align(Alignment.BottomStart).fillMaxWidth(0.75f).padding(16.dp)
                .clickable {
                    SoundManager.tap()
                    LocalFeedPreference.get(context).onCardTapped(lugar)
                    onLugarClick()
                }
        ) {
            Text(lugar.nombre ?: "", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            lugar.descripcionCorta?.let { Text(it, color = Color.White, fontSize = 13.sp, maxLines = 2) }
        }
        Column(
            Modifier.align(Alignment.BottomEnd).padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Without a token the tap does nothing. The sound follows the state before the server
            // answers, and PageOverlayLikeCallback updates liked and likeCount.
            IconButton(onClick = {
                if (token != null) {
                    if (liked.value) SoundManager.unlike() else SoundManager.like()
                    ApiClient.get().toggleLike(bearer, lugar.id, videoIndex)
                        .enqueue(PageOverlayLikeCallback(liked, likeCount))
                }
            }) {
                PhosphorIcon("\ue2a8", contentDescription = "Me gusta", filled = liked.value,
                    tint = if (liked.value) Color.Red else Color.White, size = 30.sp)
            }
            // Filled by the stats callback and then kept current by the like callback.
            Text("${likeCount.intValue}", color = Color.White, fontSize = 12.sp)
            IconButton(onClick = { SoundManager.menu(); showComments.value = true }) {
                PhosphorIcon("\ue168", contentDescription = "Comentarios", tint = Color.White, size = 30.sp)
            }
            IconButton(onClick = { SoundManager.tap(); onChatClick(lugar.id, lugar.nombre ?: "") }) {
                PhosphorIcon("\ue4ee", contentDescription = "Chatear", tint = Color.White, size = 30.sp)
            }
            PhosphorIcon("\ue220", tint = Color.White, size = 18.sp)
            // The view count shown below a fixed icon comes from the stats request only. The view
            // posted above does not change it.
            Text("${viewCount.intValue}", color = Color.White, fontSize = 12.sp)
        }
    }

    // The sheet exists only while showComments is true. Dismissing it resets the flag, so
    // reopening recreates it.
    if (showComments.value) {
        // Abre expandida: la caja de comentarios queda en pantalla.
        ModalBottomSheet(onDismissRequest = { showComments.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
            ComentariosSheet(lugar.id, videoIndex, userProfile)
        }
    }
}

/** Comentarios de un video: la lista, escribir uno (con sesión) y borrar los propios. */
@Composable
private fun ComentariosSheet(lugarId: Int, videoIndex: Int, userProfile: UserProfile) {
    // These states live inside the sheet, so closing it drops the list and the draft, and
    // reopening reloads them.
    val comentarios = remember { mutableStateOf<List<VideoComentario>>(emptyList()) }
    val texto = remember { mutableStateOf("") }
    val enviando = remember { mutableStateOf(false) }
    val token = userProfile.userToken
    // Fetched without a token, so the list also loads for users who are not signed in.
    LaunchedEffect(lugarId, videoIndex) {
        ApiClient.get().getComentarios(lugarId, videoIndex).enqueue(CommentsLoadCallback(comentarios))
    }
    Column(Modifier.fillMaxWidth().fillMaxHeight(0.6f).padding(horizontal = 16.dp)) {
        Text("Comentarios", color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        LazyColumn(Modifier.weight(1f)) {
            // Comments without an id fall back to their hashCode as the list key.
            items(comentarios.value, key = { it.id ?: it.hashCode() }) { c ->
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(c.userName ?: "", color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text(c.texto ?: "", color = TextPrimary, fontSize = 14.sp)
                    }
                    // Delete appears only for the user's own comments. It needs a session and a
                    // non-null userId equal to the profile's, so comments with a null userId never
                    // match.
                    if (token != null && c.userId != null && c.userId == userProfile.userId) {
                        TextButton(onClick = DeleteCommentAction(c, "Bearer $token", comentarios)) {
                            Text("Eliminar", color = TextHint, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
        // Without a session, a sign-in hint replaces the input row.
        if (token == null) {
            Text("Inicia sesión para comentar", color = TextHint, fontSize = 13.sp,
                modifier = Modifier.padding(vertical = 12.dp))
        } else {
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = texto.value, onValueChange = { texto.value = it },
                    placeholder = { Text("Escribe un comentario…") },
                    modifier = Modifier.weight(1f), shape = RoundedCornerShape(20.dp), maxLines = 3,
                )
                // enviando becomes true before the request is queued, which disables the button
                // until CommentPostCallback resets it. This stops double taps from posting twice.
                // The text is trimmed before sending.
                IconButton(
                    onClick = {
                        SoundManager.send()
                        enviando.value = true
                        ApiClient.get().agregarComentario("Bearer $token", lugarId, videoIndex,
                            mapOf("texto" to texto.value.trim()))
                            .enqueue(CommentPostCallback(enviando, comentarios, texto))
                    },
                    enabled = texto.value.isNotBlank() && !enviando.value,
                ) { CommentSendIcon(texto)() }
            }
        }
    }
}

/** Escala el video para llenar la vista sin deformarlo, recortando lo que sobra (centrado). */
internal fun TextureView.applyCenterCrop(videoWidth: Int, videoHeight: Int) {
    // Returns with no transform when the video or view size is not yet known. This also prevents
    // division by zero.
    if (videoWidth <= 0 || videoHeight <= 0 || width == 0 || height == 0) return
    val vw = width.toFloat()
    val vh = height.toFloat()
    // Takes the larger ratio so the video covers both dimensions. For a 1080x1920 view and a
    // 1920x1080 video, the ratios are 0.5625 and 1.778, so scale is 1.778.
    val scale = maxOf(vw / videoWidth, vh / videoHeight)
    setTransform(Matrix().apply {
        // TextureView already stretches the frame to the view, so the factors are relative to the
        // view size. In the example, x is 1920·1.778/1080 ≈ 3.16 and y is 1.0. Pivoting at the
        // center crops equally from both sides.
        setScale(videoWidth * scale / vw, videoHeight * scale / vh, vw / 2f, vh / 2f)
    })
}
