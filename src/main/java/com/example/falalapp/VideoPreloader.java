/*
 * Warms the shared media3 disk cache by reading the first 5 MB of each video on background threads
 * and throwing the bytes away, so only the cache keeps them. The queued set makes each URL be
 * submitted once per process, unless its download throws, which removes it and lets a later call
 * try again. Relative paths are resolved before the check, so a path and its full form count as
 * one entry.
 */
package com.example.falalapp;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * VideoPreloader — precarga los primeros 5 MB de cada video en el caché de disco.
 */
public class VideoPreloader {

    private static volatile VideoPreloader instance;

    private static final long PRELOAD_BYTES = 5L * 1024 * 1024;

    private static final String BASE = "https://videoapp.example";

    /**
     * Up to four downloads run at once; further tasks wait in the executor's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Set<String> queued = Collections.synchronizedSet(new HashSet<>());

    private VideoPreloader() {}

    public static VideoPreloader get() {
        if (instance == null) {
            synchronized (VideoPreloader.class) {
                if (instance == null) instance = new VideoPreloader();
            }
        }
        return instance;
    }

    /**
     * Precarga los primeros PRELOAD_BYTES bytes del video en caché.
     * Idempotente: si la URL ya fue encolada en esta sesión, no hace nada.
     */
    public void preload(Context ctx, String rawUrl) {
        if (TextUtils.isEmpty(rawUrl)) return;
        String url = rawUrl.startsWith("/") ? BASE + rawUrl : rawUrl;
        // add returns false for a URL already present, so repeated calls submit nothing.
        if (!queued.add(url)) return; // ya en cola

        executor.submit(() -> {
            DataSource ds = null;
            try {
                // Bytes read through this source are written into VideoCache; with this flag a
                // cache error falls back to reading from the network.
                CacheDataSource.Factory factory = new CacheDataSource.Factory()
                        .setCache(VideoCache.get(ctx.getApplicationContext()))
                        .setUpstreamDataSourceFactory(
                                new DefaultHttpDataSource.Factory()
                                        .setConnectTimeoutMs(12_000)
                                        .setReadTimeoutMs(12_000))
                        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);

                ds = factory.createDataSource();
                // The length caps the request, so a shorter video ends sooner.
                DataSpec spec = new DataSpec.Builder()
                        .setUri(Uri.parse(url))
                        .setLength(PRELOAD_BYTES)
                        .build();

                ds.open(spec);
                byte[] buf = new byte[32_768];
                // 32 KB per read, so a full 5 MB takes about 160 reads before -1 marks the end.
                while (ds.read(buf, 0, buf.length) != -1) { /* drena hasta PRELOAD_BYTES */ }

            } catch (Exception ignored) {
                // La precarga falló
                queued.remove(url); // permite reintentar
            } finally {
                // Closing in finally releases the connection even after a failed read.
                if (ds != null) try { ds.close(); } catch (Exception ignored) {}
            }
        });
    }
}
