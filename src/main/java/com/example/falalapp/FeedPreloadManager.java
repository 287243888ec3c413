/*
 * Fetches the place feed once per process, keeps only places that have a vertical, non-empty,
 * non-YouTube video, and warms the video caches so the feed can start quickly. warmUp runs at most
 * once: with a fresh, non-empty AppCache feed it publishes that list at once and still refreshes
 * from the API, otherwise it publishes only when the API answers. Publishing shuffles the list in
 * windows, stores it in preloaded, and hands one video URL to FeedPlayerManager on the main
 * thread. A caller takes the list with consumePreloaded, which empties it, and isReady reports
 * whether a non-empty list is waiting.
 */
package com.example.falalapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.example.falalapp.model.Lugar;
import com.example.falalapp.network.ApiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Precarga el feed UNA sola vez.
 */
public class FeedPreloadManager {

    private static final int INFINITE_PAGES = 100000;
    /**
     * onAllFetched takes this value modulo the list size to pick the place whose video the player
     * preloads, e.g. 50000 % 6 = 2.
     */
    private static final int HALF_PAGES     = INFINITE_PAGES / 2;
    // Máximo de lugares cuyos videos se precargan en red medida; también es la ventana de mezcla.
    private static final int MAX_PRELOAD_LUGARES_METERED = 6;

    /**
     * Built lazily by get with double-checked locking; volatile so other threads see the finished
     * instance.
     */
    private static volatile FeedPreloadManager instance;

    /**
     * Set once in warmUp and never reset here, so every later warmUp call returns at once, even if
     * the fetch failed.
     */
    private volatile boolean started = false;
    /**
     * Null means nothing has been published yet or the list was already taken by consumePreloaded.
     */
    private volatile List<Lugar> preloaded = null;
    /**
     * Read by the network callback, so it is set before any fetch is queued.
     */
    private volatile Context appContext = null;

    private FeedPreloadManager() {}

    public static FeedPreloadManager get() {
        if (instance == null) {
            synchronized (FeedPreloadManager.class) {
                if (instance == null) instance = new FeedPreloadManager();
            }
        }
        return instance;
    }

    /**
     * Inicia la precarga global (idempotente).
     *
     * Intenta servir desde AppCache antes de hacer red:
     *   Cache fresco con datos → onAllFetched() inmediato + fetch background para actualizar.
     *   En otro caso           → red normal.
     */
    public synchronized void warmUp(Context ctx, String ciudad) {
        // warmUp is synchronized, so two concurrent first calls cannot both pass this check.
        if (started) return;
        started = true;
        appContext = ctx.getApplicationContext();

        if (AppCache.INSTANCE.isFeedFresh()) {
            List<Lugar> cached = AppCache.INSTANCE.getFeed();
            if (cached != null && !cached.isEmpty()) {
                onAllFetched(cached);
                // Passing true makes the callback refresh AppCache and the disk cache without
                // replacing the list already published.
                fetchFeedFromApi(ctx, true);
                return;
            }
        }

        fetchFeedFromApi(ctx, false);
    }

    /**
     * Llama al API y guarda en AppCache cuando responde.
     * Si alreadyServedFromCache=true, solo guarda el cache nuevo sin volver a llamar onAllFetched.
     */
    private void fetchFeedFromApi(Context ctx, boolean alreadyServedFromCache) {
        // City, session, hint and token are read fresh on each call; getOrCreateSessionId stores a
        // new id if none exists.
        UserProfile perfil = new UserProfile(ctx);
        String ciudad = perfil.getCiudad();
        String session = perfil.getOrCreateSessionId();
        String hint = LocalFeedPreference.get(ctx).getHint();
        String token = perfil.getUserToken();
        String bearer = token != null ? "Bearer " + token : null;

        // getCiudad returns an empty string by default, which is sent as null.
        ApiClient.get().getFeed(bearer, (ciudad == null || ciudad.isEmpty()) ? null : ciudad, session, hint)
                .enqueue(new Callback<List<Lugar>>() {
                    @Override
                    public void onResponse(Call<List<Lugar>> call, Response<List<Lugar>> response) {
                        // An error, null or empty body does nothing, so preloaded stays as it was.
                        if (!response.isSuccessful() || response.body() == null || response.body().isEmpty()) return;
                        List<Lugar> data = new ArrayList<>();
                        for (Lugar l : response.body()) {
                            if (hasAnyDirectVideo(l)) data.add(l);
                        }
                        // Runs before the emptiness check; with an empty list its loop simply does
                        // no work.
                        preloadSegunRed(appContext, data);
                        if (!data.isEmpty()) {
                            AppCache.INSTANCE.putFeed(data, appContext);
                            // When the cache was already served, only AppCache is updated here.
                            if (!alreadyServedFromCache) {
                                onAllFetched(data);
                            }
                        }
                    }
                    @Override
                    public void onFailure(Call<List<Lugar>> call, Throwable t) {
                        Log.d("FeedPreload", "getFeed failed: " + t.getMessage());
                    }
                });
    }

    private void onAllFetched(List<Lugar> lugares) {
        List<Lugar> videoOnly = new ArrayList<>();
        for (Lugar l : lugares) {
            if (hasAnyDirectVideo(l)) videoOnly.add(l);
        }
        windowShuffle(videoOnly, MAX_PRELOAD_LUGARES_METERED);
        preloaded = videoOnly;

        if (!videoOnly.isEmpty() && appContext != null) {
            // The first list item is not always the one chosen: with 6 items, 50000 % 6 = 2, so
            // the third item's URL is preloaded.
            int startPos = HALF_PAGES % videoOnly.size();
            String firstUrl = getBestVideoUrl(videoOnly.get(startPos));
            if (firstUrl != null) {
                Context ctx = appContext;
                runOnMain(() -> FeedPlayerManager.INSTANCE.preload(ctx, firstUrl));
            }
        }
    }

    private static void runOnMain(Runnable r) {
        // Runs inline when already on the main thread, otherwise posts to it.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }

    public boolean isReady() { return preloaded != null && !preloaded.isEmpty(); }

    /**
     * Hands the list over once: a second call returns null until onAllFetched runs again.
     */
    public List<Lugar> consumePreloaded() {
        List<Lugar> data = preloaded;
        preloaded = null;
        return data;
    }

    private String getBestVideoUrl(Lugar l) {
        if (l.getVideos() == null) return null;
        for (Lugar.VideoItem v : l.getVideos()) {
            String url = v.getUrl();
            if (!v.isHorizontal() && !TextUtils.isEmpty(url) && !isYoutubeUrl(url)) {
                // Relative paths are resolved against a fixed host.
                return url.startsWith("/") ? "https://videoapp.example" + url : url;
            }
        }
        return null;
    }

    private void preloadSegunRed(Context ctx, List<Lugar> data) {
        boolean sinLimite;
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing service or any exception counts as metered.
            sinLimite = cm != null && !cm.isActiveNetworkMetered();
        } catch (Exception e) {
            sinLimite = false;
        }
        // Metered: 10 places give 6 preload calls, one video each; unmetered: every matching video
        // of all 10 places.
        int max = sinLimite ? data.size() : MAX_PRELOAD_LUGARES_METERED;
        for (int i = 0; i < Math.min(max, data.size()); i++)
            preloadVideos(ctx, data.get(i), sinLimite);
    }

    private void preloadVideos(Context ctx, Lugar l, boolean todos) {
        if (l.getVideos() == null) return;
        for (Lugar.VideoItem v : l.getVideos()) {
            String url = v.getUrl();
            if (!v.isHorizontal() && !TextUtils.isEmpty(url) && !isYoutubeUrl(url)) {
                if (url.startsWith("/")) url = "https://videoapp.example" + url;
                VideoPreloader.get().preload(ctx, url);
                // On a metered network, only the first matching video of each place is preloaded.
                if (!todos) break;
            }
        }
    }

    /**
     * Items move only within their block: 14 items shuffle as [0,6), [6,12) and [12,14).
     */
    private static void windowShuffle(List<Lugar> list, int windowSize) {
        for (int i = 0; i < list.size(); i += windowSize) {
            Collections.shuffle(list.subList(i, Math.min(i + windowSize, list.size())));
        }
    }

    /**
     * Applies the same video rule as getBestVideoUrl and preloadVideos.
     */
    public boolean hasAnyDirectVideo(Lugar l) {
        if (l.getVideos() == null) return false;
        for (Lugar.VideoItem v : l.getVideos()) {
            String url = v.getUrl();
            if (!v.isHorizontal() && !TextUtils.isEmpty(url) && !isYoutubeUrl(url)) return true;
        }
        return false;
    }

    private static boolean isYoutubeUrl(String url) {
        // Matches the text anywhere in the URL, not just in the host.
        return url.contains("youtube.com") || url.contains("youtu.be");
    }

}
