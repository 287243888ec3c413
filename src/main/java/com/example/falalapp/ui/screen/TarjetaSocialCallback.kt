/*
 * Stores a fetched TarjetaSocial in both the given Compose state and AppCache under the same id.
 */
package com.example.falalapp.ui.screen

import androidx.compose.runtime.MutableState
import com.example.falalapp.AppCache
import com.example.falalapp.model.TarjetaSocial
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class TarjetaSocialCallback(
    private val id: String,
    private val socialState: MutableState<TarjetaSocial>
) : Callback<TarjetaSocial> {
    override fun onResponse(call: Call<TarjetaSocial>, response: Response<TarjetaSocial>) {
        response.body()?.let { s ->
            socialState.value = s
            AppCache.putSocial(id, s)
        }
    }
    /**
     * A failed request, like a missing body, leaves the state and the cache as they were.
     */
    override fun onFailure(call: Call<TarjetaSocial>, t: Throwable) {}
}
