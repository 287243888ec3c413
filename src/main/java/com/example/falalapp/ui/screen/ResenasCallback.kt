/*
 * Stores the fetched Resena.Lista in resenasDueno when the call succeeds; error responses and
 * failures keep the earlier value.
 */
package com.example.falalapp.ui.screen

import androidx.compose.runtime.MutableState
import com.example.falalapp.model.Resena
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ResenasCallback internal constructor(
    private val resenasDueno: MutableState<Resena.Lista?>
) : Callback<Resena.Lista> {
    override fun onResponse(call: Call<Resena.Lista>, response: Response<Resena.Lista>) {
        // A successful response with an empty body writes null, clearing any earlier list.
        if (response.isSuccessful) resenasDueno.value = response.body()
    }

    override fun onFailure(call: Call<Resena.Lista>, t: Throwable) {
        // Si falla no mostramos nada
    }
}
