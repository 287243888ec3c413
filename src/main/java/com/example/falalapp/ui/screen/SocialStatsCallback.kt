/*
 * Stores a returned social card in AppCache under the place id as a string; an empty body or a
 * failure stores nothing.
 */
package com.example.falalapp.ui.screen

import com.example.falalapp.AppCache
import com.example.falalapp.model.TarjetaSocial
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SocialStatsCallback(private val lid: Int) : Callback<TarjetaSocial> {
    override fun onResponse(c: Call<TarjetaSocial>, r: Response<TarjetaSocial>) {
        r.body()?.let { AppCache.putSocial("$lid", it) }
    }
    override fun onFailure(c: Call<TarjetaSocial>, t: Throwable) {}
}
