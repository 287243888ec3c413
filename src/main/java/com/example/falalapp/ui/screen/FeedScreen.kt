package com.example.falalapp.ui.screen

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.example.falalapp.FeedPlayerManager
import com.example.falalapp.FeedPreloadManager
import com.example.falalapp.LocalFeedPreference
import com.example.falalapp.UserProfile
import com.example.falalapp.VideoCache
import com.example.falalapp.model.Lugar
import com.example.falalapp.network.ApiClient
import com.google.gson.Gson

/** Índices del feed "infinito": se arranca en la mitad y cada página es page % n. */
private const val INFINITE_PAGES = 100_000
private const val HALF_PAGES = INFINITE_PAGES / 2
/** Reproductores en pantalla: la página activa, la vecina durante el gesto y la precompuesta. */
private const val POOL_SIZE = 3

/**
 * Página 1 del pager ("Mundo"): videos verticales de lugares, uno por pantalla.
 */
@Composable
fun FeedScreen(
    isVisible: Boolean,
    userProfile: UserProfile,
    onLugarClick: (String) -> Unit,
    onChatDirectoClick: (Int, String) -> Unit,
) {
    val context = LocalContext.current
    val gson = remember { Gson() }
    val localPrefs = remember { LocalFeedPreference.get(context) }
    val lugares = remember { mutableStateOf<List<Lugar>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val nextRefreshAt = remember { mutableIntStateOf(Int.MAX_VALUE) }
    val appPaused = remember { mutableStateOf(false) }

    // Primera página: la precargada al arrancar, o la red.
    LaunchedEffect(Unit) {
        val pre = FeedPreloadManager.get().consumePreloaded()
        if (!pre.isNullOrEmpty()) {
            lugares.value = localPrefs.rerank(pre.filter { esLugarConVideoFeed(it) })
            loading.value = false
        } else {
            ApiClient.get().getFeed(
                userProfile.userToken?.let { "Bearer $it" },
                userProfile.ciudad?.takeIf { it.isNotBlank() },
                userProfile.getOrCreateSessionId(),
                localPrefs.getHint()
            ).enqueue(FeedLugaresCallback(localPrefs, { esLugarConVideoFeed(it) }, loading, lugares))
        }
    }
    val n = lugares.value.size
    // Se piden más lugares cuando el índice se acerca al final de la primera lista.
    LaunchedEffect(n > 0) {
        if (n > 0 && nextRefreshAt.intValue == Int.MAX_VALUE) nextRefreshAt.intValue = HALF_PAGES + (n - 2).coerceAtLeast(1)
    }

    // El player que dejó preparado FeedPreloadManager entra al pool junto a los nuevos.
    val pool = remember {
        val pre = FeedPlayerManager.consume().first
        PlayerPool(listOfNotNull(pre) + List(POOL_SIZE - (if (pre != null) 1 else 0)) { feedPlayer(context) })
    }
    val preload1 = remember { feedPlayer(context) }
    val preload2 = remember { feedPlayer(context) }
    DisposableEffect(Unit) { PlayerDisposer(pool, preload1, preload2) }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> appPaused.value = true
                Lifecycle.Event.ON_RESUME -> appPaused.value = false
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    val listState = rememberLazyListState(initialFirstVisibleItemIndex = HALF_PAGES)
    val activeIndex = remember { derivedStateOf { listState.firstVisibleItemIndex } }
    LaunchedEffect(n) {
        if (n > 0) snapshotFlow { activeIndex.value }.collect(PreloadCollector(n, preload1, preload2, lugares))
    }
    LaunchedEffect(Unit) {
        snapshotFlow { activeIndex.value }.collect(FeedRefreshCollector(context, nextRefreshAt, refreshing, lugares))
    }

    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        when {
            n > 0 -> LazyColumn(
                state = listState,
                flingBehavior = rememberSnapFlingBehavior(listState),
                modifier = Modifier.fillMaxSize(),
            ) {
                items(count = INFINITE_PAGES) { page ->
                    FeedItemContent(page, pool, isVisible, userProfile, onLugarClick, gson, onChatDirectoClick,
                        n, lugares, activeIndex, appPaused)
                }
            }
            loading.value -> CircularProgressIndicator(color = Color.White)
            else -> Text("No hay videos por ahora", color = Color.White)
        }
    }
}

private fun feedPlayer(context: Context): ExoPlayer {
    val appCtx = context.applicationContext
    val cacheFactory = CacheDataSource.Factory()
        .setCache(VideoCache.get(appCtx))
        .setUpstreamDataSourceFactory(DefaultDataSource.Factory(appCtx))
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    return ExoPlayer.Builder(appCtx)
        .setMediaSourceFactory(DefaultMediaSourceFactory(cacheFactory))
        .build().apply {
            videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
            repeatMode = Player.REPEAT_MODE_ONE
            playWhenReady = false
        }
}

/** La regla de FeedPreloadManager.hasAnyDirectVideo: algún video no horizontal, directo y no de YouTube. */
internal fun esLugarConVideoFeed(lugar: Lugar): Boolean = FeedPreloadManager.get().hasAnyDirectVideo(lugar)

/** URL reproducible del video [videoIndex] del lugar; las rutas relativas van al host de videos. */
internal fun videoUrlFor(lugar: Lugar, videoIndex: Int): String? {
    val url = lugar.videos?.getOrNull(videoIndex)?.url
    if (!esUrlDirecta(url)) return null
    return if (url!!.startsWith("/")) "https://videoapp.example$url" else url
}

private fun esUrlDirecta(url: String?): Boolean =
    !url.isNullOrEmpty() && !url.contains("youtube.com") && !url.contains("youtu.be")

/** Si [player] ya tiene [url] cargada (preparándose o lista). */
internal fun isPreloading(player: ExoPlayer, url: String): Boolean =
    player.playbackState != Player.STATE_IDLE &&
        player.currentMediaItem?.localConfiguration?.uri?.toString() == url
