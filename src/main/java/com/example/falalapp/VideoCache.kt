package com.example.falalapp

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache

/** Una sola caché de video en disco para todo el proceso (SimpleCache no admite dos sobre la misma carpeta). */
@OptIn(UnstableApi::class)
object VideoCache {
    private var cache: SimpleCache? = null

    @JvmStatic
    @Synchronized
    fun get(context: Context): Cache = cache ?: SimpleCache(
        context.applicationContext.cacheDir.resolve("video_cache"),
        LeastRecentlyUsedCacheEvictor(200L * 1024 * 1024),
        StandaloneDatabaseProvider(context.applicationContext)
    ).also { cache = it }
}
