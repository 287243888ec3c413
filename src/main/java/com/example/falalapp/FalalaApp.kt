package com.example.falalapp

import android.app.Application
import android.content.Context
import android.util.Log
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.example.falalapp.network.ApiClient
import com.example.falalapp.util.SoundManager

class FalalaApp : Application(), ImageLoaderFactory {

    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .okHttpClient { ApiClient.getHttpClient() }
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizePercent(0.25)
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizeBytes(100L * 1024 * 1024)
                    .build()
            }
            .crossfade(true)
            .build()
    }

    override fun onCreate() {
        super.onCreate()
        ApiClient.init(this)

        // ── Reporte de crashes ────────────────────────────────────────────────
        // Guardamos el stack en SharedPreferences (síncrono) para leerlo en el
        // próximo arranque con popLastCrash(). Conserva el handler original
        // para que el manejo por defecto (cerrar limpio) siga funcionando.
        popLastCrash(this)?.let { Log.e("FalalaApp", "crash en la sesión anterior:\n$it") }
        val systemHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            try {
                // Only the first 30 frames are kept, which bounds the stored string. A null
                // message prints as "null".
                val stack = ex.javaClass.name + ": " + ex.message + "\n" +
                    ex.stackTrace.take(30).joinToString("\n") { "\tat $it" }
                // commit() writes synchronously. The process dies right after this handler, so
                // apply() could lose the write.
                getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(KEY_CRASH, stack).commit()
            } catch (_: Throwable) { /* no romper el crash original por esto */ }
            // Chaining keeps the platform's default crash handling. With a null previous handler,
            // nothing further runs.
            systemHandler?.uncaughtException(thread, ex)
        }

        // ══════════════════════════════════════════════════════════════════
        // HILO DE PRECARGA AL INICIO
        // ══════════════════════════════════════════════════════════════════
        Thread {
            // Background priority keeps the cache restore and warm-ups from competing with the
            // main thread at startup. Any Throwable is logged, so a failed preload never crashes
            // the app.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
            try {
                // 1. Restaurar caché de disco → memoria
                AppCache.restore(this)

                // 2. Precalentar el feed
                FeedPreloadManager.get().warmUp(this, null)

                // 3. Calentar el perfil si hay sesión iniciada
                val up = UserProfile(this)
                if (up.isLoggedIn()) {
                    ProfilePreloader.warmUp(this, up.getUserToken())
                }
            } catch (e: Throwable) {
                Log.e("FalalaApp", "precarga falló", e)
            }
        }.start()

        // Init de sonido y canal de notificaciones en hilo de background
        Thread {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
            try {
                SoundManager.init(this)
                NotificationHelper.createNotificationChannel(this)
            } catch (e: Throwable) {
                Log.e("FalalaApp", "init diferido falló", e)
            }
        }.start()
    }

    companion object {
        private const val PREFS = "falala_crash"
        private const val KEY_CRASH = "last_crash"

        /**
         * Lee el último stacktrace guardado (si hubo crash en la sesión anterior)
         * y lo limpia.
         */
        fun popLastCrash(context: Context): String? {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val s = prefs.getString(KEY_CRASH, null) ?: return null
            // Removing the key makes each crash report readable only once. apply() is enough here
            // because the process keeps running.
            prefs.edit().remove(KEY_CRASH).apply()
            return s
        }
    }
}
