/*
 * Writes the result of a Retrofit product-metrics request into three Compose states owned by the
 * caller: the loading flag, the metrics, or an error message.
 */
package com.example.falalapp.ui.screen

import androidx.compose.runtime.MutableState

import com.example.falalapp.model.MetricasProducto

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProductoMetricasCallback(
    private val cargando: MutableState<Boolean>,
    private val data: MutableState<MetricasProducto?>,
    private val error: MutableState<String?>
) : Callback<MetricasProducto> {
    override fun onResponse(call: Call<MetricasProducto>, response: Response<MetricasProducto>) {
        // Cleared first, so any HTTP response, successful or not, ends the loading state.
        cargando.value = false
        // A successful response with an empty body stores null, a 401 status gets the admin-only
        // message, and any other status gets the generic one.
        if (response.isSuccessful) data.value = response.body()
        else error.value = if (response.code() == 401) "Acceso solo para administradores"
                           else "No se pudo cargar"
    }
    override fun onFailure(call: Call<MetricasProducto>, t: Throwable) {
        cargando.value = false
        error.value = "Sin conexión"
    }
}
