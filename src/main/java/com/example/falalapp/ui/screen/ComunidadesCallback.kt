/*
 * Retrofit callback that puts a community-list request's result into three observed Compose
 * states.
 */
package com.example.falalapp.ui.screen

import androidx.compose.runtime.MutableState
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Comunidades: actualiza el estado con la lista recibida del backend. */
class ComunidadesCallback(
    private val loading: MutableState<Boolean>,
    private val comunidades: MutableState<List<Map<String, Any>>>,
    private val error: MutableState<String>
) : Callback<List<Map<String, Any>>> {
    override fun onResponse(c: Call<List<Map<String, Any>>>, r: Response<List<Map<String, Any>>>) {
        // Loading is cleared before branching, so it ends on both success and HTTP error.
        loading.value = false
        if (r.isSuccessful) {
            // An empty body becomes an empty list, never null.
            comunidades.value = r.body() ?: emptyList()
        } else error.value = "Error ${r.code()}"
    }
    /**
     * The previous list is kept and a fixed message replaces the error.
     */
    override fun onFailure(c: Call<List<Map<String, Any>>>, t: Throwable) { loading.value = false; error.value = "Sin conexión" }
}
