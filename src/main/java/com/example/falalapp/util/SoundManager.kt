/*
 * Plays short interface sound effects through one shared SoundPool, and plays a one-off startup
 * sound through a MediaPlayer. init must run before any effect can sound: it builds the pool once,
 * loads ten raw resources and stores each sample id under a string key. Each public effect calls
 * play with a key and a fixed volume. play does nothing until that sample has finished loading
 * successfully. playStartup does not depend on init.
 */
package com.example.falalapp.util

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import com.example.falalapp.R

/**
 * Gestor centralizado de sonidos con semántica UX:
 *   - tap()       → navegación estándar
 *   - microTap()  → interacción sutil
 *   - tab()       → segundo variante de navegación
 *   - select()    → selector de chip / opción
 *   - swipe()     → cambio de página con deslizamiento
 *   - appear()    → aparición de diálogo / BottomSheet
 *   - like()      → me gusta
 *   - unlike()    → quitar me gusta
 *   - save()      → guardado exitoso
 *   - send()      → mensaje enviado
 *   - notif()     → notificación
 *   - menu()      → abrir menú
 *   - receive()   → mensaje recibido
 *   - pager()     → cambio de página
 */
object SoundManager {

    /**
     * Stays null until init runs, and also serves as the guard that makes init a one-time call.
     */
    private var pool: SoundPool? = null
    /**
     * Maps an effect key to the sample id returned by SoundPool.load.
     */
    private val ids             = mutableMapOf<String, Int>()
    /**
     * Filled by the load-complete listener, and only for loads with status 0 (success).
     */
    private val loaded          = mutableSetOf<Int>()
    /**
     * Keeps startup players referenced while they play. Every access synchronises on the set,
     * because background threads and player callbacks modify it.
     */
    private val longPlayers     = mutableSetOf<MediaPlayer>()

    /**
     * Later calls return immediately, so only the first caller's context is used.
     */
    fun init(context: Context) {
        if (pool != null) return
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // At most six effects can sound at once.
        pool = SoundPool.Builder()
            .setMaxStreams(6)
            .setAudioAttributes(attrs)
            .build()
            .also { sp ->
                sp.setOnLoadCompleteListener { _, id, status ->
                    if (status == 0) loaded.add(id)
                }
                // The application context is used so the loaded pool does not keep an Activity
                // alive.
                val ctx = context.applicationContext
                // Several keys back more than one effect: "click" serves tap and microTap, and
                // "click2" serves tab and send.
                ids["click"]    = sp.load(ctx, R.raw.sound_click,    1)
                ids["click2"]   = sp.load(ctx, R.raw.sound_click2,   1)
                ids["click3"]   = sp.load(ctx, R.raw.sound_click3,   1)
                ids["guardado"] = sp.load(ctx, R.raw.sound_guardado, 1)
                ids["menu"]     = sp.load(ctx, R.raw.sound_menu,     1)
                ids["appear"]   = sp.load(ctx, R.raw.sound_appear,   1)
                ids["like"]     = sp.load(ctx, R.raw.sound_like,     1)
                ids["notif"]    = sp.load(ctx, R.raw.sound_notif,    1)
                ids["select"]   = sp.load(ctx, R.raw.sound_select,   1)
                ids["swipe"]    = sp.load(ctx, R.raw.sound_swipe,    1)
            }
    }

    /**
     * All public effects pass their own volume. The play arguments give equal left and right
     * volume, priority 1, no looping (0) and normal rate (1f).
     */
    private fun play(key: String, vol: Float = 0.65f) {
        val id = ids[key] ?: return
        if (id !in loaded) return
        pool?.play(id, vol, vol, 1, 0, 1f)
    }

    // ── Navegación ─────────────────────────────────────────────────────────
    fun tap()       = play("click",    0.55f)
    /**
     * Same sample as tap, at well under half the volume (0.22 versus 0.55).
     */
    fun microTap()  = play("click",    0.22f)
    fun tab()       = play("click2",   0.48f)
    fun select()    = play("select",   0.55f)
    /**
     * Reuses the select sample, slightly quieter.
     */
    fun pager()     = play("select",   0.48f)
    fun swipe()     = play("swipe",    0.38f)

    // ── Comunidad / Interacciones ──────────────────────────────────────────
    fun save()      = play("guardado", 0.80f)
    fun like()      = play("like",     0.72f)
    /**
     * Uses the click3 sample, which no other effect shares.
     */
    fun unlike()    = play("click3",   0.45f)
    fun appear()    = play("appear",   0.55f)
    fun menu()      = play("menu",     0.60f)

    // ── Chat ───────────────────────────────────────────────────────────────
    fun send()      = play("click2",   0.62f)
    /**
     * Same sample as notif, at 0.58 instead of 0.65.
     */
    fun receive()   = play("notif",    0.58f)

    // ── Mensajes ───────────────────────────────────────────────────────────
    fun notif()     = play("notif",    0.65f)

    /**
     * Bypasses the pool, so it works even if init was never called.
     */
    fun playStartup(context: Context) = playOnce(context, R.raw.sound_startup, 0.70f)

    /**
     * Creation and start run on a new thread.
     */
    private fun playOnce(context: Context, res: Int, vol: Float) {
        val app = context.applicationContext
        Thread {
            try {
                // If create returns null, the thread ends silently.
                val mp = MediaPlayer.create(app, res) ?: return@Thread
                // The player is registered before start so it stays referenced for the whole
                // playback.
                synchronized(longPlayers) { longPlayers.add(mp) }
                mp.setVolume(vol, vol)
                // On completion the player is released and then dropped from the set.
                mp.setOnCompletionListener { p ->
                    runCatching { p.release() }
                    synchronized(longPlayers) { longPlayers.remove(p) }
                }
                mp.setOnErrorListener { p, _, _ ->
                    runCatching { p.release() }
                    synchronized(longPlayers) { longPlayers.remove(p) }
                    // Returning true marks the error as handled, so the completion listener is not
                    // also invoked.
                    true
                }
                mp.start()
            } catch (_: Exception) {}
        }.start()
    }
}
