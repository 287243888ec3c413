package com.example.falalapp.ui.screen

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Both outcomes call next, so the chain continues even on failure.
 */
private class UploadMediaCallback(private val next: () -> Unit) : Callback<Any?> {
    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        next()
    }
    override fun onFailure(call: Call<Any?>, t: Throwable) {
        next()
    }
}
