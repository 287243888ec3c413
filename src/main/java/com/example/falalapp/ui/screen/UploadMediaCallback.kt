/*
 * Retrofit callback that ignores an upload's result: success, HTTP error status and network
 * failure all just call next.
 */
package com.example.falalapp.ui.screen

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class UploadMediaCallback(private val next: () -> Unit) : Callback<Map<String, Any>> {
    override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
        next()
    }
    override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
        next()
    }
}
