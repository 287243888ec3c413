/*
 * Starts four independent background loads for the profile screen (conversations, tarjetas,
 * featured events and alianzas) and writes each result into the Compose state holders passed in.
 * Each callback runs whenever its own request finishes, in no fixed order, and none reads
 * another's results. Tarjetas, eventos and alianzas are requested only when AppCache reports them
 * stale, and each successful list is written back to AppCache.
 */
package com.example.falalapp.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.falalapp.AppCache
import com.example.falalapp.ProfilePreloader
import com.example.falalapp.UserProfile
import com.example.falalapp.model.Alianza
import com.example.falalapp.model.ChatConversacion
import com.example.falalapp.model.Lugar
import com.example.falalapp.model.Tarjeta
import com.example.falalapp.network.ApiClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// ========== HELPERS PARA LOAD FUNCTIONS ==========
internal fun loadProfileLists(
    token: String,
    cargandoConvs: MutableState<Boolean>,
    conversaciones: MutableState<List<ChatConversacion>>,
    context: Context,
    userProfile: UserProfile,
    cargandoTarjetas: MutableState<Boolean>,
    tarjetas: MutableState<List<Tarjeta>>,
    tarjetasCount: MutableIntState,
    saldoTotal: MutableDoubleState,
    eventos: MutableState<List<Lugar>>,
    cargandoEventos: MutableState<Boolean>,
    alianzas: MutableState<List<Alianza>>,
    cargandoAlianzas: MutableState<Boolean>
) {
    // Conversaciones
    ProfilePreloader.fetchConversaciones(context, token) {
        // The preloader hands its list straight to this callback, which also ends the
        // conversations spinner.
        conversaciones.value = it
        cargandoConvs.value = false
    }
    // Tarjetas
    if (!AppCache.isTarjetasFresh()) {
        // With a fresh cache no request is made; the else branch only clears the spinner.
        ApiClient.get().getMisTarjetas(token)
            .enqueue(object : Callback<List<Tarjeta>> {
                override fun onResponse(call: Call<List<Tarjeta>>, res: Response<List<Tarjeta>>) {
                    // Cleared before the body check so an empty or error response still ends the
                    // spinner.
                    cargandoTarjetas.value = false
                    val lista = res.body() ?: return
                    tarjetas.value = lista
                    // Count and balance come from the same list, e.g. two tarjetas with
                    // saldo_pauta 10.0 and 5.5 give 2 and 15.5.
                    tarjetasCount.intValue = lista.size
                    saldoTotal.doubleValue = lista.sumOf { it.saldo_pauta }
                    AppCache.putTarjetas(lista, context)
                    // The list is stored twice: through AppCache and as Gson JSON through the user
                    // profile.
                    userProfile.saveTarjetasCache(com.google.gson.Gson().toJson(lista))
                }
                override fun onFailure(call: Call<List<Tarjeta>>, t: Throwable) {
                    cargandoTarjetas.value = false
                }
            })
    } else {
        cargandoTarjetas.value = false
    }
    // Eventos destacados
    if (!AppCache.isEventosFresh()) {
        // The spinner shows only when nothing is on screen yet, so a loaded list stays visible
        // while it refreshes.
        cargandoEventos.value = eventos.value.isEmpty()
        ApiClient.get().getEventos("evento", "activo", 1, 50)
            .enqueue(object : Callback<Map<String, Any>> {
                override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                    cargandoEventos.value = false
                    val body = response.body() ?: return
                    val data = body["data"] ?: return
                    val gson = com.google.gson.Gson()
                    runCatching {
                        // The "data" value is turned back into JSON and parsed again as
                        // List<Lugar>; if that fails, runCatching drops the error and the list and
                        // cache stay unchanged.
                        val lista: List<Lugar> = gson.fromJson(gson.toJson(data),
                            object : com.google.gson.reflect.TypeToken<List<Lugar>>() {}.type)
                        eventos.value = lista
                        AppCache.putEventos(lista, context)
                    }
                }
                override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) { cargandoEventos.value = false }
            })
    }
    // Alianzas
    if (!AppCache.isAlianzasFresh()) {
        // As for eventos, the spinner shows only for an empty list.
        cargandoAlianzas.value = alianzas.value.isEmpty()
        ApiClient.get().getAlianzas()
            .enqueue(object : Callback<List<Alianza>> {
                override fun onResponse(call: Call<List<Alianza>>, response: Response<List<Alianza>>) {
                    cargandoAlianzas.value = false
                    // A missing body, as on an error status, keeps the alianzas and the cache as
                    // they were.
                    val lista = response.body() ?: return
                    alianzas.value = lista
                    AppCache.putAlianzas(lista, context)
                }
                override fun onFailure(call: Call<List<Alianza>>, t: Throwable) { cargandoAlianzas.value = false }
            })
    }
}
