/*
 * Records the result of saving a card: a returned id is stored and the status is marked "saved".
 */
package com.example.falalapp.ui.screen

import androidx.compose.runtime.MutableState
import com.example.falalapp.model.Tarjeta
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// ─── Callback para guardar tarjeta ───────────────────────────────────────
class TarjetaSaveCallback(
    private val createdId: MutableState<String>,
    private val autoStatus: MutableState<String>
) : Callback<Tarjeta> {
    override fun onResponse(c: Call<Tarjeta>, r: Response<Tarjeta>) {
        // A response with no body or no id, such as an error status, leaves both states unchanged.
        r.body()?.id?.let {
            createdId.value  = it
            autoStatus.value = "saved"
        }
    }
    /**
     * A failed call clears the status text.
     */
    override fun onFailure(c: Call<Tarjeta>, t: Throwable) { autoStatus.value = "" }
}
