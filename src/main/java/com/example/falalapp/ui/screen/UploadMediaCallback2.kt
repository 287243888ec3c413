package com.example.falalapp.ui.screen

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Failure and response are treated alike: next always runs once.
 */
internal class UploadMediaCallback2(private val next: () -> Unit) : Callback<Map<String, Any>> {
    override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
        next()
    }
    override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
        next()
    }
}
