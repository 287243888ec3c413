package com.example.falalapp.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.example.falalapp.VideoCache
import com.example.falalapp.ui.component.IconBadge
import com.example.falalapp.ui.theme.textPrimary
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

private val gson = Gson()
private val mapType = object : TypeToken<Map<String, Any>>() {}.type

// ── Parseo de todos los videos del lugar (un item por cada video que tenga URL reproducible) ──
// Saltamos los links de YouTube.

private fun parseAllVideos(lugar: Map<String, Any>): List<VideoEntry> {
    // A missing or non-list "videos" gives no entries, and non-map items are skipped.
    val videos = lugar["videos"] as? List<*> ?: return emptyList()
    return videos.mapNotNull { raw ->
        val v = raw as? Map<*, *> ?: return@mapNotNull null
        @Suppress("UNCHECKED_CAST")
        val raw = (v as Map<String, Any?>)
        // hlsUrl wins over url. A missing or blank hlsUrl falls back to url, and an entry with
        // neither is dropped.
        val playable = resolveUrl(raw["hlsUrl"]?.toString()) ?: resolveUrl(raw["url"]?.toString())
            ?: return@mapNotNull null
        // URLs de YouTube (youtube.com / youtu.be) se descartan
        if (playable.contains("youtube.com") || playable.contains("youtu.be")) return@mapNotNull null
        VideoEntry(
            url       = playable,
            thumbnail = resolveUrl(raw["thumbnail"]?.toString())
        )
    }
}

private fun resolveUrl(raw: String?): String? = when {
    raw.isNullOrBlank() -> null
    raw.startsWith("/")  -> "https://media-host.example$raw"
    else                 -> raw
}

// ── Construcción del ExoPlayer de detalle ─────────────────────────────────────
private fun buildDetailPlayer(context: android.content.Context): ExoPlayer {
    // The application context keeps the player and cache from holding on to the screen's context.
    val appCtx = context.applicationContext
    val cacheDataSource = CacheDataSource.Factory()
        .setCache(VideoCache.get(appCtx))
        .setUpstreamDataSourceFactory(DefaultDataSource.Factory(appCtx))
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    return ExoPlayer.Builder(appCtx)
        .setMediaSourceFactory(DefaultMediaSourceFactory(cacheDataSource))
        .build()
        .apply {
            videoScalingMode = androidx.media3.common.C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
            repeatMode       = androidx.media3.common.Player.REPEAT_MODE_ONE
            playWhenReady    = true
        }
}


// ── Estrellas ─────────────────────────────────────────────────────────────────

@Composable
fun RatingStars(rating: Double, size: androidx.compose.ui.unit.TextUnit) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        repeat(5) { i ->
            Text(
                text = "★",
                color = if (i < Math.round(rating)) Color(0xFFFFB300) else Color(0xFFE5E7EB),
                fontSize = size
            )
            // Gaps go only between stars, so none trails the fifth.
            if (i < 4) Spacer(Modifier.width(2.dp))
        }
    }
}

// ── Header de info-card ───────────────────────────────────────────────────────
@Composable
private fun InfoCardHeader(icon: String, title: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        IconBadge(
            emoji = icon,
            size = 34.dp,
            fontSize = 15.sp,
            cornerRadius = 11.dp,
            stroke = 2.5.dp
        )
        Text(
            text = title,
            color = textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
