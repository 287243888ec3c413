/*
 * Retrofit callback for requests with no body that ignores both responses and failures, so callers
 * never learn the outcome.
 */
package com.example.falalapp.ui.screen

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LugarDetailCallback internal constructor() : Callback<Void> {
    override fun onResponse(c: Call<Void>, r: Response<Void>) {} // fire and forget
    override fun onFailure(c: Call<Void>, t: Throwable) {}
}
