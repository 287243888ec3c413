package com.example.falalapp

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import kotlin.jvm.Volatile

/**
 * Singleton que retiene un [ExoPlayer] ya preparado entre la precarga y el feed
 * (donde arranca al instante).
 *
 * Flujo:
 *   preload(ctx, url)
 *   val (player, url) = FeedPlayerManager.consume()
 *              · player != null && url coincide → reutilizar, ya está preparado
 *              · caso contrario               → crear uno nuevo
 *
 * Si nadie consume el player, queda vivo (y bloquea nuevas precargas) hasta release().
 */
object FeedPlayerManager {

    @Volatile private var player: ExoPlayer? = null
    @Volatile private var readyUrl: String?  = null

    fun preload(context: Context, hlsUrl: String) {
        // Si ya hay un player precargado o la URL está vacía, no hacemos nada.
        if (player != null || hlsUrl.isBlank()) return

        val appCtx = context.applicationContext
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(15_000, 50_000, 200, 500)
            .build()

        val httpFactory = DefaultDataSource.Factory(appCtx)
        val cacheFactory = CacheDataSource.Factory()
            .setCache(VideoCache.get(appCtx))
            .setUpstreamDataSourceFactory(httpFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

        val p = ExoPlayer.Builder(appCtx)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(DefaultMediaSourceFactory(cacheFactory))
            .build().apply {
                videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
                repeatMode = Player.REPEAT_MODE_ONE
                playWhenReady = false
                setMediaItem(MediaItem.fromUri(hlsUrl))
                prepare()    // ← lo deja preparado: el feed encuentra el buffer ya cargado
            }

        player = p
        readyUrl = hlsUrl
    }

    /** Entrega el player precargado (o null) y lo retira. El llamante toma responsabilidad. */
    fun consume(): Pair<ExoPlayer?, String?> {
        val p = player
        val u = readyUrl
        // Once handed over, release() no longer reaches this player, so the caller must release
        // it.
        player = null
        readyUrl = null
        return p to u
    }

    /** Cleanup explícito si no se va a usar más. */
    fun release() {
        player?.release()
        player = null
        readyUrl = null
    }
}
