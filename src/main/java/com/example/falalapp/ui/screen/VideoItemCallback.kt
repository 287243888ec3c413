/*
 * Retrofit callback for calls with a Void body that ignores both the response and any failure.
 */
package com.example.falalapp.ui.screen

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VideoItemCallback : Callback<Void> {
    override fun onResponse(c: Call<Void>, r: Response<Void>) = Unit
    override fun onFailure(c: Call<Void>, t: Throwable) = Unit
}
