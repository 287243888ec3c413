package com.example.falalapp.ui.screen

import androidx.compose.runtime.MutableState
import com.example.falalapp.model.Tarjeta
import com.example.falalapp.network.ApiClient
import com.example.falalapp.util.mensajeError
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Answer of PUT .../pauta/toggle. On success the card's metrics are read again, so the switch
 * follows the server's pautado; otherwise the server's message goes to error.
 */
class TogglePautaCallback(
    private val toggling: MutableState<Boolean>,
    private val token: String,
    private val tarjetaId: String,
    private val loading: MutableState<Boolean>,
    private val metricas: MutableState<Tarjeta.Metricas?>,
    private val error: MutableState<String?>
) : Callback<Map<String, Any>> {
    override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
        toggling.value = false
        if (response.isSuccessful) {
            error.value = null
            cargarMetricasPauta(token, tarjetaId, loading, metricas, error)
        } else error.value = response.mensajeError("No se pudo cambiar la pauta")
    }

    override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
        toggling.value = false
        error.value = "Sin conexión"
    }
}

/** GET .../metricas of the card into metricas; loading is true while the request runs. */
internal fun cargarMetricasPauta(
    token: String,
    tarjetaId: String,
    loading: MutableState<Boolean>,
    metricas: MutableState<Tarjeta.Metricas?>,
    error: MutableState<String?>
) {
    loading.value = true
    ApiClient.get().getMetricasTarjeta(token, tarjetaId).enqueue(object : Callback<Tarjeta.Metricas> {
        override fun onResponse(call: Call<Tarjeta.Metricas>, response: Response<Tarjeta.Metricas>) {
            loading.value = false
            if (response.isSuccessful) metricas.value = response.body()
            else error.value = response.mensajeError("No se pudieron cargar las métricas")
        }

        override fun onFailure(call: Call<Tarjeta.Metricas>, t: Throwable) {
            loading.value = false
            error.value = "Sin conexión"
        }
    })
}
