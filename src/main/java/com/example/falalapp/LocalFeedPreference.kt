package com.example.falalapp

import android.content.Context
import android.content.SharedPreferences
import com.example.falalapp.model.Lugar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * LocalFeedPreference — motor de recomendación on-device.
 *
 * Mantiene un mapa de scores por categoría acotado a [SCORE_MIN–SCORE_MAX].
 * • 0.55 = neutral (categoría desconocida)
 * • > 0.55 = al usuario le gusta
 * • < 0.55 = al usuario le muestra menos
 *
 * Decay hacia SCORE_NEUTRAL: preferencias viejas pierden peso con el tiempo.
 * rerank() aplica un boost suave al orden del servidor (prioridad 75% servidor).
 * getHint() devuelve 1-2 categorías top para pasar al server como señal de sesión.
 */
class LocalFeedPreference private constructor(private val context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    private var scores: MutableMap<String, Float> = loadScores()
    private var counts: MutableMap<String, Int>   = loadCounts()

    // Anti-fatiga: timestamps de los últimos views por categoría (ventana 48h)
    private var fatigueMap: MutableMap<String, MutableList<Long>> = loadFatigue()

    // Blacklist implícita: score negativo acumulado por slug
    private var slugNegScores: MutableMap<String, Float> = loadSlugNegScores()

    // Slugs bloqueados con su timestamp de ban (TTL 7 días)
    private var slugBlacklist: MutableMap<String, Long> = loadSlugBlacklist()

    init {
        applyDecayIfNeeded()
    }

    // ─── Eventos de contenido ────────────────────────────────────────────────

    /**
     * El usuario terminó o abandonó un video.
     * [fraction]: fracción vista (0.0 = nada, 1.0 = completó)
     */
    fun onVideoWatched(lugar: Lugar, fraction: Float) {
        val delta = when {
            fraction < 0.1f -> -0.015f  // cerrado < 10% — señal débil de rechazo
            fraction < 0.4f -> 0f       // exposición breve — casi neutral
            fraction < 0.7f -> +0.04f   // vio suficiente — señal positiva moderada
            else            -> +0.08f   // vio casi todo — fuerte señal positiva
        }
        // Blacklist implícita: skip rápido acumula score negativo por slug
        if (delta < 0f) {
            lugar.slug?.takeIf { it.isNotBlank() }?.let { slug ->
                val cur = slugNegScores.getOrDefault(slug, 0f)
                // At -0.015 per quick skip, four skips sum to about -0.06, which is not strictly
                // below the threshold. The fifth skip (-0.075) triggers the ban.
                val newNeg = cur + delta
                if (newNeg < BLACKLIST_THRESHOLD) {
                    addToBlacklist(slug)
                    // The accumulated value is dropped once banned, so when the TTL expires the
                    // slug starts again from zero.
                    slugNegScores.remove(slug)
                } else {
                    slugNegScores[slug] = newNeg
                }
            }
        }
        // Runs after the slug bookkeeping so that brief views never touch category scores or
        // counts.
        if (delta == 0f) return
        lugar.categorias?.let { cats ->
            val fatigue = fatigueFactor(cats)
            // Fatigue is read before applyDelta runs, because applyDelta records a new timestamp.
            // Read afterwards, it would always find "now" and give 0.30.
            cats.forEach { applyDelta(it, delta * fatigue) }
            persist()
        }
    }

    /**
     * El usuario tapeó la tarjeta.
     * Señal más fuerte: interés activo + borra score negativo previo del slug.
     */
    fun onCardTapped(lugar: Lugar) {
        val cats = lugar.categorias ?: return
        val fatigue = fatigueFactor(cats)
        cats.forEach { applyDelta(it, +0.12f * fatigue) }
        lugar.slug?.let { slugNegScores.remove(it) }
        persist()
    }

    // ─── Inferencia ──────────────────────────────────────────────────────────

    /**
     * Devuelve 1-2 categorías top con score > [HINT_THRESHOLD] si hay suficiente
     * historial (≥ [MIN_INTERACTIONS] interacciones totales).
     */
    fun getHint(): String? {
        // Counts grow once per category per event. A tap on a place with three categories adds 3.
        if (counts.values.sum() < MIN_INTERACTIONS) return null
        val top = scores.entries
            .filter { it.value > HINT_THRESHOLD }
            .sortedByDescending { it.value }
            .take(2)
            .map { it.key }
        return top.takeIf { it.isNotEmpty() }?.joinToString(",")
    }

    // ─── Re-ranking ──────────────────────────────────────────────────────────

    /**
     * Aplica un boost suave al orden del servidor basado en afinidad local.
     * Solo reordena la ventana de los primeros [RERANK_WINDOW] ítems — el
     * resto queda en el orden original. La mezcla es 75% servidor / 25% local.
     */
    fun rerank(items: List<Lugar>): List<Lugar> {
        // Filtrar slugs blacklisteados antes de rankear
        val activeBan = getActiveBlacklist()
        val filtered = if (activeBan.isNotEmpty())
            items.filter { it.slug !in activeBan }
        else
            items
        // Banned slugs are filtered out even when there is too little history to rerank.
        if (counts.values.sum() < MIN_INTERACTIONS || filtered.size <= 1) return filtered
        val window    = filtered.take(RERANK_WINDOW)
        val remainder = filtered.drop(RERANK_WINDOW)
        val scored = window.mapIndexed { idx, lugar ->
            val local       = localScoreFor(lugar)
            // Server position maps linearly from 1.0 at idx 0 down to 0.05 at idx 19. The local
            // term spans 0.35×0.25 = 0.0875 to 0.92×0.25 = 0.23, a spread of 0.1425. Each slot is
            // worth 0.0375, so local affinity can move an item about three to four places at most.
            val serverScore = 1f - (idx.toFloat() / RERANK_WINDOW.toFloat())
            lugar to (serverScore * 0.75f + local * MAX_LOCAL_WEIGHT)
        }
        // The sort is stable, so items with equal blended scores keep server order. Items past the
        // window are appended untouched.
        return scored.sortedByDescending { it.second }.map { it.first } + remainder
    }

    // ─── Blacklist implícita ─────────────────────────────────────────────────

    /** Añade el slug a la lista de bloqueados con TTL de 7 días; si está llena, descarta el más antiguo. */
    private fun addToBlacklist(slug: String) {
        val now = System.currentTimeMillis()
        // When full, the entry with the oldest ban timestamp is evicted before inserting.
        if (slugBlacklist.size >= MAX_BLACKLIST) {
            val oldest = slugBlacklist.entries.minByOrNull { it.value }?.key
            oldest?.let { slugBlacklist.remove(it) }
        }
        slugBlacklist[slug] = now
        persist()
    }

    /** Devuelve los slugs bloqueados que aún no expiraron (TTL 7 días). */
    private fun getActiveBlacklist(): Set<String> {
        val now = System.currentTimeMillis()
        val before = slugBlacklist.size
        // Expired bans are pruned lazily here. Storage is written only if something was removed.
        slugBlacklist.entries.removeAll { (_, ts) -> now - ts > BLACKLIST_TTL_MS }
        if (slugBlacklist.size != before) persist()
        return slugBlacklist.keys
    }

    // ─── Internals ───────────────────────────────────────────────────────────

    private fun localScoreFor(lugar: Lugar): Float {
        val cats = lugar.categorias ?: return SCORE_NEUTRAL
        if (cats.isEmpty()) return SCORE_NEUTRAL
        // Only categories already scored are averaged. Unknown ones neither raise nor lower the
        // result.
        val known = cats.mapNotNull { scores[it.lowercase()] }
        // Sin categorías puntuadas: neutral en vez de un promedio NaN
        if (known.isEmpty()) return SCORE_NEUTRAL
        return known.average().toFloat().coerceIn(SCORE_MIN, SCORE_MAX)
    }

    private fun applyDelta(rawCat: String, delta: Float) {
        // Keys are stored lowercased and trimmed. Lookups elsewhere lowercase but do not trim.
        val cat = rawCat.lowercase().trim()
        val cur = scores.getOrDefault(cat, SCORE_NEUTRAL)
        scores[cat] = (cur + delta).coerceIn(SCORE_MIN, SCORE_MAX)
        counts[cat] = counts.getOrDefault(cat, 0) + 1
        recordFatigue(cat)
    }

    /**
     * Devuelve un factor de atenuación (0.30–1.0) basado en cuándo vio la categoría
     * por última vez. Evita que el algoritmo quede bombardeando con la misma cat.
     */
    private fun fatigueFactor(cats: List<String>): Float {
        val now = System.currentTimeMillis()
        // Uses the most recent view across all of the item's categories. With no recorded views,
        // there is no attenuation.
        val lastSeen = cats.mapNotNull { fatigueMap[it.lowercase()]?.maxOrNull() }.maxOrNull()
            ?: return 1.0f
        // For example, a view 5 hours ago gives 0.60.
        val hoursAgo = (now - lastSeen) / 3_600_000f
        return when {
            hoursAgo < 2f  -> 0.30f   // visto hace <2h: atenuación fuerte
            hoursAgo < 8f  -> 0.60f   // hace 2–8h: atenuación moderada
            hoursAgo < 24f -> 0.85f   // hace 8–24h: atenuación leve
            else           -> 1.0f    // >24h: sin penalización
        }
    }

    /** Registra el timestamp del view por categoría y descarta los de más de 48h. */
    private fun recordFatigue(cat: String) {
        val now = System.currentTimeMillis()
        val ts = fatigueMap.getOrPut(cat) { mutableListOf() }
        ts.add(now)
        // Keeping 48h is more than fatigueFactor needs, since it stops distinguishing past 24h.
        val cutoff = now - 48L * 3_600_000L
        fatigueMap[cat] = ts.filter { it > cutoff }.toMutableList()
    }

    /** Aplica decay hacia SCORE_NEUTRAL usando el tiempo transcurrido desde el último decay. */
    private fun applyDecayIfNeeded() {
        val now = System.currentTimeMillis()
        // Defaulting to now makes daysPassed 0 on the first run, so no decay is applied.
        val lastDecayMs = prefs.getLong(KEY_LAST_DECAY, now)
        // Primer arranque: guardar la referencia para que el decay pueda correr después
        if (!prefs.contains(KEY_LAST_DECAY)) prefs.edit().putLong(KEY_LAST_DECAY, now).apply()
        val daysPassed = (now - lastDecayMs) / 86_400_000f
        if (daysPassed < 0.5f) return          // menos de 12 h
        // Linear in elapsed days, not compounded. For example, 10 days gives 0.3, so 0.85 becomes
        // 0.55 + 0.30×0.7 = 0.76. From about 33.3 days on, the factor clamps to 0 and every score
        // returns to neutral.
        val decayFactor = DECAY_RATE * daysPassed
        scores.replaceAll { _, score ->
            val deviation = score - SCORE_NEUTRAL
            (SCORE_NEUTRAL + deviation * (1f - decayFactor).coerceAtLeast(0f)).coerceIn(SCORE_MIN, SCORE_MAX)
        }
        prefs.edit().putLong(KEY_LAST_DECAY, now).apply()
        persist()
    }

    private fun persist() {
        prefs.edit()
            .putString(KEY_SCORES,   gson.toJson(scores))
            .putString(KEY_COUNTS,   gson.toJson(counts))
            .putString(KEY_FATIGUE,  gson.toJson(fatigueMap))
            .putString(KEY_NEG_SCORES, gson.toJson(slugNegScores))
            .putString(KEY_BLACKLIST,  gson.toJson(slugBlacklist))
            .apply()
    }

    private fun loadScores(): MutableMap<String, Float> =
        loadJson(KEY_SCORES, object : TypeToken<MutableMap<String, Float>>() {})

    private fun loadCounts(): MutableMap<String, Int> =
        loadJson(KEY_COUNTS, object : TypeToken<MutableMap<String, Int>>() {})

    private fun loadFatigue(): MutableMap<String, MutableList<Long>> =
        loadJson(KEY_FATIGUE, object : TypeToken<MutableMap<String, MutableList<Long>>>() {})

    private fun loadSlugNegScores(): MutableMap<String, Float> =
        loadJson(KEY_NEG_SCORES, object : TypeToken<MutableMap<String, Float>>() {})

    private fun loadSlugBlacklist(): MutableMap<String, Long> =
        loadJson(KEY_BLACKLIST, object : TypeToken<MutableMap<String, Long>>() {})

    private inline fun <reified T : Any> loadJson(key: String, type: TypeToken<T>): T {
        // A missing or unparsable entry yields an empty map, so state starts fresh rather than
        // failing.
        val raw = prefs.getString(key, null) ?: return mutableMapOf<String, Any>() as T
        return try { gson.fromJson(raw, type.type) } catch (e: Exception) {
            mutableMapOf<String, Any>() as T
        }
    }

    companion object {
        private const val PREFS_NAME         = "falala_feed_prefs"
        private const val KEY_SCORES          = "category_scores"
        private const val KEY_COUNTS          = "category_counts"
        private const val KEY_FATIGUE         = "fatigue_timestamps"
        private const val KEY_LAST_DECAY = "last_decay_ms"
        private const val KEY_NEG_SCORES  = "slug_neg_scores"
        private const val KEY_BLACKLIST   = "slug_blacklist"

        // Umbrales
        const val SCORE_NEUTRAL   = 0.55f  // punto de partida para categorías nuevas
        const val SCORE_MIN       = 0.35f
        const val SCORE_MAX       = 0.92f

        private const val MIN_INTERACTIONS  = 8      // mínimo para confiar en el historial
        private const val HINT_THRESHOLD    = 0.72f   // score mínimo para incluir en hint

        private const val DECAY_RATE        = 0.03f  // 3% por día hacia SCORE_NEUTRAL
        private const val MAX_LOCAL_WEIGHT  = 0.25f  // peso máximo del score local en rerank
        private const val RERANK_WINDOW     = 20     // cuántos primeros ítems reordenar

        // Blacklist implícita
        private const val BLACKLIST_THRESHOLD  = -0.06f        // acumulado neg para ban
        private const val MAX_BLACKLIST        = 20
        private const val BLACKLIST_TTL_MS  = 7L * 24 * 60 * 60 * 1000L          // 7 días


        @Volatile private var instance: LocalFeedPreference? = null

        @JvmStatic
        fun get(context: Context): LocalFeedPreference =
            instance ?: synchronized(this) {
                // Holds only the application context, since the instance lives as long as the
                // process.
                instance ?: LocalFeedPreference(context.applicationContext).also { instance = it }
            }
    }
}
