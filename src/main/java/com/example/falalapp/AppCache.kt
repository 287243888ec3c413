/*
 * Keeps the latest server lists per resource in memory, each with the time it was stored. Most of
 * them are also mirrored as JSON in one SharedPreferences file so they survive restarts. Each
 * is…Fresh method compares a resource's age with its own TTL. Each put method stores the value,
 * stamps the current time and, for persisted resources, writes both to disk. restore reloads the
 * persisted lists with their original timestamps, so time spent with the app closed counts against
 * each TTL. Summary metrics and per-card social data live only in memory.
 */
package com.example.falalapp

import android.content.Context
import android.content.SharedPreferences
import com.example.falalapp.model.Alianza
import com.example.falalapp.model.ChatConversacion
import com.example.falalapp.model.Lugar
import com.example.falalapp.model.MetricasResumen
import com.example.falalapp.model.Tarjeta
import com.example.falalapp.model.TarjetaSocial
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.ConcurrentHashMap

/**
 * Caché por recurso con TTL. En memoria + SharedPreferences
 * persistente (salvo resumen y social, solo en memoria).
 *
 * Tarjetas: 24 h
 * Alianzas: 2 h, eventos: 1 h, favoritos: 30 min, resumen: 10 min
 * Conversaciones y social: 5 min
 * Feed: 30 min
 */
object AppCache {

    // ── TTLs específicos por recurso ──────────────────────────────────────────
    private const val TTL_TARJETAS   = 24 * 60 * 60 * 1000L  // 24 h
    private const val TTL_SOCIAL     = 5  * 60 * 1000L       //  5 min — perfil social de la tarjeta
    private const val TTL_RESUMEN    = 10 * 60 * 1000L       // 10 min
    private const val TTL_FAVS       = 30 * 60 * 1000L       // 30 min
    private const val TTL_CONVS      = 5  * 60 * 1000L       //  5 min
    private const val TTL_EVENTOS    = 60 * 60 * 1000L       //  1 h
    private const val TTL_ALIANZAS   = 2  * 60 * 60 * 1000L //  2 h
    private const val TTL_FEED       = 30 * 60 * 1000L       // 30 min

    private const val PREFS = "falala_app_cache"

    // Claves SharedPreferences
    private const val KEY_TARJETAS    = "c_tarjetas"
    private const val KEY_TARJETAS_TS = "c_tarjetas_ts"
    private const val KEY_CONVS       = "c_convs"
    private const val KEY_CONVS_TS    = "c_convs_ts"
    private const val KEY_FAVS        = "c_favs"
    private const val KEY_FAVS_TS     = "c_favs_ts"
    private const val KEY_EVENTOS     = "c_eventos"
    private const val KEY_EVENTOS_TS  = "c_eventos_ts"
    private const val KEY_ALIANZAS    = "c_alianzas"
    private const val KEY_ALIANZAS_TS = "c_alianzas_ts"
    private const val KEY_FEED    = "c_feed"
    private const val KEY_FEED_TS = "c_feed_ts"

    private val gson = Gson()

    // ── Caché en memoria ──────────────────────────────────────────────────────
    @Volatile private var tarjetasTs   = 0L
    /**
     * Each timestamp holds the time of the last put in epoch ms. A value of 0 means never stored
     * or invalidated, which makes the age equal to the current epoch time and so past any TTL.
     */
    @Volatile private var conversacionesTs = 0L
    @Volatile private var favoritosTs  = 0L
    @Volatile private var eventosTs    = 0L
    @Volatile private var alianzasTs   = 0L

    /**
     * These properties can be read publicly, but only put, invalidate, restore and clear assign
     * them. Each list and its timestamp are two separate volatile fields written one after the
     * other.
     */
    @Volatile var tarjetas:       List<Tarjeta>?       = null; private set
    @Volatile var conversaciones: List<ChatConversacion>? = null; private set
    @Volatile var favoritos:      List<Map<String,Any>>? = null; private set
    @Volatile var eventos:        List<Lugar>?         = null; private set
    @Volatile var alianzas:       List<Alianza>?       = null; private set
    /**
     * Social entries are keyed by card id, with their store time kept in the parallel socialTs
     * map.
     */
    private val socialMap  = ConcurrentHashMap<String, TarjetaSocial>()
    private val socialTs   = ConcurrentHashMap<String, Long>()
    @Volatile private var resumenTs = 0L
    @Volatile var resumen: MetricasResumen? = null; private set

    @Volatile private var feedTs = 0L
    @Volatile var feed: List<Lugar>? = null; private set

    // ── Verificadores de frescura ─────────────────────────────────────────────
    fun isTarjetasFresh()       = tarjetas != null       && age(tarjetasTs)      < TTL_TARJETAS
    /**
     * A resource is fresh only when a value is present and its age is below its TTL. Conversations
     * stored 3 min ago stay fresh for 2 more minutes.
     */
    fun isConvsFresh()          = conversaciones != null && age(conversacionesTs) < TTL_CONVS
    fun isFavoritosFresh()      = favoritos != null      && age(favoritosTs)     < TTL_FAVS
    fun isEventosFresh()        = eventos != null        && age(eventosTs)       < TTL_EVENTOS
    fun isAlianzasFresh()       = alianzas != null       && age(alianzasTs)      < TTL_ALIANZAS
    fun isFeedFresh()           = feed != null           && age(feedTs)          < TTL_FEED
    fun isResumenFresh()        = resumen != null        && age(resumenTs)       < TTL_RESUMEN
    fun getSocial(id: String)   = socialMap[id]
    /**
     * An id with no recorded time falls back to 0, so it always counts as stale.
     */
    fun isSocialFresh(id: String) = (socialMap[id] != null) && age(socialTs[id] ?: 0L) < TTL_SOCIAL

    // ── Setters ───────────────────────────────────────────────────────────────
    fun putTarjetas(list: List<Tarjeta>, ctx: Context) {
        // Memory is updated first. The JSON and the same timestamp are then written with apply,
        // which updates the preferences in memory at once and writes to disk in the background.
        tarjetas = list; tarjetasTs = now()
        prefs(ctx).edit().putString(KEY_TARJETAS, gson.toJson(list))
            .putLong(KEY_TARJETAS_TS, tarjetasTs).apply()
    }
    fun putConversaciones(list: List<ChatConversacion>, ctx: Context) {
        conversaciones = list; conversacionesTs = now()
        prefs(ctx).edit().putString(KEY_CONVS, gson.toJson(list))
            .putLong(KEY_CONVS_TS, conversacionesTs).apply()
    }
    fun putFavoritos(list: List<Map<String,Any>>, ctx: Context) {
        favoritos = list; favoritosTs = now()
        prefs(ctx).edit().putString(KEY_FAVS, gson.toJson(list))
            .putLong(KEY_FAVS_TS, favoritosTs).apply()
    }
    fun putEventos(list: List<Lugar>, ctx: Context) {
        eventos = list; eventosTs = now()
        prefs(ctx).edit().putString(KEY_EVENTOS, gson.toJson(list))
            .putLong(KEY_EVENTOS_TS, eventosTs).apply()
    }
    fun putAlianzas(list: List<Alianza>, ctx: Context) {
        alianzas = list; alianzasTs = now()
        prefs(ctx).edit().putString(KEY_ALIANZAS, gson.toJson(list))
            .putLong(KEY_ALIANZAS_TS, alianzasTs).apply()
    }
    /**
     * There is no Context parameter because the summary is never persisted.
     */
    fun putResumen(r: MetricasResumen) {
        resumen = r; resumenTs = now()
    }
    fun putSocial(id: String, s: TarjetaSocial) {
        socialMap[id] = s; socialTs[id] = now()
    }

    fun putFeed(list: List<Lugar>, ctx: Context) {
        feed = list; feedTs = now()
        prefs(ctx).edit().putString(KEY_FEED, gson.toJson(list))
            .putLong(KEY_FEED_TS, feedTs).apply()
    }

    /**
     * Only the in-memory copy is dropped. The persisted JSON and timestamp stay, so a later
     * restore brings them back with their old age.
     */
    fun invalidateTarjetas() { tarjetas = null; tarjetasTs = 0L }
    /** Same for the favourites, after one is added or removed. */
    fun invalidateFavoritos() { favoritos = null; favoritosTs = 0L }

    // ── Restaura desde SharedPreferences ──────────────────────────────────────
    fun restore(ctx: Context) {
        val p = prefs(ctx)
        // Timestamps are read even when the JSON is missing. With no list, the resource still
        // reads as not fresh.
        tarjetasTs    = p.getLong(KEY_TARJETAS_TS, 0L)
        conversacionesTs = p.getLong(KEY_CONVS_TS, 0L)
        favoritosTs   = p.getLong(KEY_FAVS_TS, 0L)
        eventosTs     = p.getLong(KEY_EVENTOS_TS, 0L)
        alianzasTs    = p.getLong(KEY_ALIANZAS_TS, 0L)

        // Each resource is parsed in its own runCatching, so malformed JSON for one leaves that
        // field unchanged and the rest still load. TypeToken supplies the generic element type
        // that Gson needs.
        runCatching {
            p.getString(KEY_TARJETAS, null)?.let {
                tarjetas = gson.fromJson(it, object : TypeToken<List<Tarjeta>>() {}.type)
            }
        }
        runCatching {
            p.getString(KEY_CONVS, null)?.let {
                conversaciones = gson.fromJson(it, object : TypeToken<List<ChatConversacion>>() {}.type)
            }
        }
        runCatching {
            p.getString(KEY_FAVS, null)?.let {
                // Gson reads numbers inside Map<String,Any> as Double, so numeric values here come
                // back as Double.
                favoritos = gson.fromJson(it, object : TypeToken<List<Map<String,Any>>>() {}.type)
            }
        }
        runCatching {
            p.getString(KEY_EVENTOS, null)?.let {
                eventos = gson.fromJson(it, object : TypeToken<List<Lugar>>() {}.type)
            }
        }
        runCatching {
            p.getString(KEY_ALIANZAS, null)?.let {
                alianzas = gson.fromJson(it, object : TypeToken<List<Alianza>>() {}.type)
            }
        }
        // The feed timestamp and list are restored by the same rules as the other resources.
        feedTs = p.getLong(KEY_FEED_TS, 0L)
        runCatching {
            p.getString(KEY_FEED, null)?.let {
                feed = gson.fromJson(it, object : TypeToken<List<Lugar>>() {}.type)
            }
        }
    }

    /** Borra toda la caché */
    fun clear(ctx: Context) {
        tarjetas = null; conversaciones = null; favoritos = null
        eventos = null; alianzas = null; resumen = null; feed = null
        tarjetasTs = 0L; conversacionesTs = 0L; favoritosTs = 0L
        eventosTs = 0L; alianzasTs = 0L; resumenTs = 0L; feedTs = 0L
        socialMap.clear(); socialTs.clear()
        // This removes every key in the preferences file, not only the keys declared above.
        prefs(ctx).edit().clear().apply()
    }

    private fun now() = System.currentTimeMillis()
    private fun age(ts: Long) = now() - ts
    /**
     * Using the application context and a fixed name means every caller's Context opens the same
     * file.
     */
    private fun prefs(ctx: Context): SharedPreferences = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
