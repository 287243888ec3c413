/*
 * Retrofit callback for bodiless calls that does nothing on either success or failure.
 */
package com.example.falalapp.ui.screen

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OtherChannelsCallback : Callback<Void> {
    override fun onResponse(call: Call<Void>, response: Response<Void>) {}
    override fun onFailure(call: Call<Void>, t: Throwable) {}
}
