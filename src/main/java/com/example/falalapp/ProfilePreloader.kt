/*
 * Fetches profile data in the background through Retrofit and stores each non-null response body
 * in AppCache, also queueing card cover images in Coil's image loader. warmUp starts the card,
 * conversation, alliance and event requests together, and only once until reset clears the flag.
 * cargarResumen is separate from that guard and can run again on every call. The conversations
 * step sends two requests and writes to the cache only after both have answered.
 */
package com.example.falalapp

import android.content.Context
import android.util.Log
import coil.Coil
import coil.request.ImageRequest
import com.example.falalapp.model.Alianza
import com.example.falalapp.model.ChatConversacion
import com.example.falalapp.model.Lugar
import com.example.falalapp.model.MetricasResumen
import com.example.falalapp.model.Tarjeta
import com.example.falalapp.network.ApiClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Módulo que pre-carga datos + imágenes en segundo plano y los deja
 * en [AppCache].
 */
object ProfilePreloader {

    @Volatile private var started = false

    /**
     * Does nothing for a null or blank token. onLoaded runs only when the response has a body,
     * right after that body is cached.
     */
    fun cargarResumen(token: String?, onLoaded: (MetricasResumen) -> Unit = {}) {
        if (token.isNullOrBlank()) return
        fetchResumen("Bearer $token", onLoaded)
    }

    /**
     * The token is checked before started is set, so a call with a blank token does not use up the
     * one allowed run. The application context is kept so the callbacks hold no Activity.
     */
    fun warmUp(context: Context, token: String?) {
        if (started) return
        if (token.isNullOrBlank()) return
        started = true
        val bearer = "Bearer $token"
        val ctx = context.applicationContext

        // Tarjetas + imágenes
        fetchTarjetas(ctx, bearer)
        // Conversaciones
        fetchConversaciones(ctx, bearer)
        // Alianzas (públicas)
        fetchAlianzas(ctx)
        // Eventos activos
        fetchEventos(ctx)
    }

    private fun fetchResumen(bearer: String, onLoaded: (MetricasResumen) -> Unit) {
        ApiClient.get().getMetricasResumen(bearer, 90).enqueue(object : Callback<MetricasResumen> {
            override fun onResponse(c: Call<MetricasResumen>, r: Response<MetricasResumen>) {
                r.body()?.let { AppCache.putResumen(it); onLoaded(it) }
            }
            override fun onFailure(c: Call<MetricasResumen>, t: Throwable) { }
        })
    }

    private fun fetchTarjetas(ctx: Context, bearer: String) {
        ApiClient.get().getMisTarjetas(bearer).enqueue(object : Callback<List<Tarjeta>> {
            override fun onResponse(c: Call<List<Tarjeta>>, r: Response<List<Tarjeta>>) {
                val list = r.body() ?: return
                AppCache.putTarjetas(list, ctx)
                prewarmTarjetaImages(ctx, list)
            }
            override fun onFailure(c: Call<List<Tarjeta>>, t: Throwable) {
                Log.d("ProfilePreloader", "tarjetas failed: ${t.message}")
            }
        })
    }

    /**
     * parentList and duenoList are captured by both callbacks, and merge returns early until both
     * are set. A failed request stores an empty list, so the other side still reaches the cache:
     * parent returning 3 items while dueño fails caches those 3. The sort compares ultimoMensajeAt
     * as strings, with null mapped to "" so those conversations land last.
     */
    internal fun fetchConversaciones(ctx: Context, bearer: String, onMerged: (List<ChatConversacion>) -> Unit = {}) {
        var parentList: List<ChatConversacion>? = null
        var duenoList: List<ChatConversacion>? = null

        // Guarda en caché sólo cuando llegaron ambas listas, las más recientes primero
        fun merge() {
            val p = parentList ?: return
            val d = duenoList ?: return
            val merged = (p + d).sortedByDescending { it.ultimoMensajeAt ?: "" }
            AppCache.putConversaciones(merged, ctx)
            onMerged(merged)
        }

        ApiClient.get().chatListarParent(bearer).enqueue(object : Callback<List<ChatConversacion>> {
            override fun onResponse(c: Call<List<ChatConversacion>>, r: Response<List<ChatConversacion>>) {
                parentList = r.body().orEmpty()
                merge()
            }
            override fun onFailure(c: Call<List<ChatConversacion>>, t: Throwable) { parentList = emptyList(); merge() }
        })

        ApiClient.get().chatListarDueno(bearer).enqueue(object : Callback<List<ChatConversacion>> {
            override fun onResponse(c: Call<List<ChatConversacion>>, r: Response<List<ChatConversacion>>) {
                // onEach flags every conversation from this request as owned before the merge,
                // which is how the two sources stay apart once combined.
                duenoList = r.body().orEmpty().onEach { it.soyDueno = true }
                merge()
            }
            override fun onFailure(c: Call<List<ChatConversacion>>, t: Throwable) { duenoList = emptyList(); merge() }
        })
    }

    private fun fetchAlianzas(ctx: Context) {
        ApiClient.get().getAlianzas().enqueue(object : Callback<List<Alianza>> {
            override fun onResponse(c: Call<List<Alianza>>, r: Response<List<Alianza>>) {
                val list = r.body() ?: return
                AppCache.putAlianzas(list, ctx)
            }
            override fun onFailure(c: Call<List<Alianza>>, t: Throwable) { }
        })
    }

    private fun fetchEventos(ctx: Context) {
        ApiClient.get().getEventos("evento", "activo", 1, 50)
            .enqueue(object : Callback<Map<String, Any>> {
                override fun onResponse(c: Call<Map<String, Any>>, r: Response<Map<String, Any>>) {
                    // The body is a generic map, so its "data" entry is turned back into JSON and
                    // parsed as a list of Lugar. runCatching drops any parse error, and the cache
                    // then keeps its earlier events.
                    val raw = r.body()?.get("data") ?: return
                    runCatching {
                        val gson = Gson()
                        val json = gson.toJson(raw)
                        val tipo = object : TypeToken<List<Lugar>>() {}.type
                        val eventos: List<Lugar> = gson.fromJson(json, tipo)
                        AppCache.putEventos(eventos, ctx)
                    }
                }
                override fun onFailure(c: Call<Map<String, Any>>, t: Throwable) { }
            })
    }

    private fun prewarmTarjetaImages(ctx: Context, tarjetas: List<Tarjeta>) {
        val loader = Coil.imageLoader(ctx)
        // Only the first 10 cards are prewarmed. Cards without a usable portadaUrl are skipped and
        // do not count toward other cards. Each request asks Coil for a 400x300 image.
        tarjetas.take(10).forEach { t ->
            val url = t.portadaUrl?.takeIf { it.isNotBlank() } ?: return@forEach
            loader.enqueue(
                ImageRequest.Builder(ctx).data(url).size(400, 300).build()
            )
        }
    }

    /** Permite que el siguiente [warmUp] vuelva a cargar todo. */
    fun reset() { started = false }
}
