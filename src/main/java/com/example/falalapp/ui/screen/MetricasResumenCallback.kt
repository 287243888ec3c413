/*
 * Retrofit callback that stores a metrics summary response in Compose state and clears the loading
 * flag whether the call succeeds or fails.
 */
package com.example.falalapp.ui.screen

import androidx.compose.runtime.MutableState
import com.example.falalapp.model.MetricasResumen
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MetricasResumenCallback(
    private val resumen: MutableState<MetricasResumen?>,
    private val cargando: MutableState<Boolean>
) : Callback<MetricasResumen> {
    override fun onResponse(
        call: Call<MetricasResumen>,
        response: Response<MetricasResumen>
    ) {
        // An error HTTP response has a null body, so resumen becomes null.
        resumen.value = response.body()
        cargando.value = false
    }

    override fun onFailure(
        call: Call<MetricasResumen>,
        t: Throwable
    ) {
        cargando.value = false
    }
}
