package com.example.falalapp.ui.screen

import android.view.TextureView
import android.view.ViewGroup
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.example.falalapp.UserProfile
import com.example.falalapp.VideoCache
import com.example.falalapp.model.AddComentarioImagenRequest
import com.example.falalapp.model.VideoComentario
import com.example.falalapp.network.RetrofitClient
import com.example.falalapp.ui.theme.PrimaryMain
import com.example.falalapp.ui.theme.TextMuted
import com.example.falalapp.ui.theme.TextPrimary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun ImagenComentariosSheet(
    lugarId: Int,
    imageIndex: Int,
    userProfile: UserProfile,
    onNuevo: () -> Unit,
    onDismiss: () -> Unit
) {
    val scope      = rememberCoroutineScope()
    val comentarios = remember { mutableStateOf<List<VideoComentario>>(emptyList()) }
    var texto      by remember { mutableStateOf("") }
    var enviando   by remember { mutableStateOf(false) }

    // Keyed on both ids, so the list reloads whenever either the place or the image index changes.
    LaunchedEffect(lugarId, imageIndex) {
        withContext(Dispatchers.IO) {
            // Any load error is swallowed, so the list stays empty and the sheet shows the same
            // placeholder as a place with no comments.
            runCatching { RetrofitClient.apiService.getComentariosImagen(lugarId.toLong(), imageIndex) }
                .onSuccess { comentarios.value = it }
                .onFailure { /* sin comentarios */ }
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Comentarios", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = TextPrimary)
            TextButton(onClick = onDismiss) { Text("Cerrar", color = TextMuted, fontSize = 12.sp) }
        }
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = Color.White.copy(alpha = 0.07f))

        // This branch also shows while the first load is still running, because the list starts
        // empty.
        if (comentarios.value.isEmpty()) {
            Box(modifier = Modifier.fillMaxWidth().padding(vertical = 28.dp), contentAlignment = Alignment.Center) {
                Text("Sin comentarios aún", color = TextMuted, fontSize = 12.sp)
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 4.dp)
            ) {
                for (c in comentarios.value) {
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
                        UserAvatar(avatarUrl = c.avatar, sizeDp = 28, nombre = c.nombre)
                        Spacer(modifier = Modifier.width(8.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(c.nombre, fontWeight = FontWeight.SemiBold, fontSize = 11.sp, color = PrimaryMain)
                            Spacer(modifier = Modifier.height(1.dp))
                            Text(c.texto, fontSize = 12.sp, color = TextPrimary, lineHeight = 18.sp)
                            // Only the first 10 characters of fecha are shown; a shorter value is
                            // shown whole.
                            Text(c.fecha.take(10), fontSize = 9.sp, color = TextMuted)
                        }
                    }
                }
            }
        }

        HorizontalDivider(color = Color.White.copy(alpha = 0.07f))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .imePadding()
                .navigationBarsPadding()
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                UserAvatar(avatarUrl = userProfile.avatar, sizeDp = 30, nombre = userProfile.nombre)
                Spacer(modifier = Modifier.width(8.dp))
                OutlinedTextField(
                    value = texto, onValueChange = { texto = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Escribe un comentario…", color = TextMuted, fontSize = 12.sp) },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor   = PrimaryMain,
                        unfocusedBorderColor = Color.White.copy(alpha = 0.2f),
                        focusedTextColor     = TextPrimary,
                        unfocusedTextColor   = TextPrimary,
                        cursorColor          = PrimaryMain
                    ),
                    shape = RoundedCornerShape(12.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Button(
                    onClick = {
                        if (texto.isBlank() || userProfile.userId == 0) return@Button
                        enviando = true
                        scope.launch(Dispatchers.IO) {
                            runCatching {
                                RetrofitClient.apiService.addComentarioImagen(
                                    AddComentarioImagenRequest(lugarId.toLong(), imageIndex, userProfile.userId, texto.trim())
                                )
                            }.onSuccess { c -> comentarios.value = comentarios.value + c; texto = ""; onNuevo()
                            }
                            // Runs after success and failure alike, so the button is re-enabled
                            // either way.
                            enviando = false
                        }
                    },
                    enabled = texto.isNotBlank() && !enviando && userProfile.userId != 0,
                    shape = RoundedCornerShape(10.dp), contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = PrimaryMain, disabledContainerColor = Color.Gray.copy(alpha = 0.3f), contentColor = Color.Black)
                ) {
                    // The spinner replaces the send icon for as long as enviando is true.
                    if (enviando) CircularProgressIndicator(modifier = Modifier.size(13.dp), strokeWidth = 2.dp, color = Color.Black)
                    else Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Enviar", modifier = Modifier.size(15.dp))
                }
            }
        }
    }
}

@androidx.annotation.OptIn(UnstableApi::class)
@Composable
private fun LugarLightboxVideoPlayer(playUrl: String, isVisible: Boolean) {
    val context = LocalContext.current
    val player = remember {
        val upstream = DefaultDataSource.Factory(context)
        val dataSourceFactory = CacheDataSource.Factory()
            .setCache(VideoCache.get(context))
            .setUpstreamDataSourceFactory(upstream)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
            .apply {
                setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT)
                // The single item loops until it is paused.
                repeatMode = Player.REPEAT_MODE_ONE
                // Preparing buffers the media without starting it; playback begins only through
                // the isVisible effect below.
                playWhenReady = false
                setMediaItem(MediaItem.fromUri(playUrl))
                prepare()
            }
    }

    DisposableEffect(playUrl) {
        onDispose {
            // Runs when playUrl changes or the player leaves composition, freeing the player's
            // decoders and buffers.
            player.release()
        }
    }

    LaunchedEffect(isVisible) {
        if (isVisible) player.play() else player.pause()
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, event ->
            when (event) {
                // Playback stops whenever the screen is paused. On resume it restarts only if the
                // lightbox page is visible.
                Lifecycle.Event.ON_PAUSE -> player.pause()
                Lifecycle.Event.ON_RESUME -> if (isVisible) player.play()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }

    AndroidView(
        factory = { ctx ->
            TextureView(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // Video output is attached once, when the view is created.
                player.setVideoTextureView(this)
            }
        },
        modifier = Modifier.fillMaxSize()
    )
}

// ─── Número abreviado ─────────────────────────────────────────────────────────

private fun dNum(n: Int): String = when {
    // For example, 1_500_000 gives "1.5M" and 12_345 gives "12.3K". Values below 1000, including
    // negatives, are shown unchanged, and the decimal separator follows the default locale.
    n >= 1_000_000 -> "%.1fM".format(n / 1_000_000.0)
    n >= 1_000     -> "%.1fK".format(n / 1_000.0)
    else           -> n.toString()
}
