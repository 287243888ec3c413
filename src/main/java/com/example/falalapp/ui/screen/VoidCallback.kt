/*
 * Accepts a call's outcome and ignores it, for requests whose result is not used.
 */
package com.example.falalapp.ui.screen

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VoidCallback : Callback<Void> {
    override fun onResponse(c: Call<Void>, r: Response<Void>) {}
    override fun onFailure(c: Call<Void>, t: Throwable) {}
}
