package com.example.falalapp.ui.screen

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * next runs after either outcome, so errors never stop the sequence.
 */
private class UploadMediaCallback3(private val next: () -> Unit) : Callback<Any?> {
    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        next()
    }
    override fun onFailure(call: Call<Any?>, t: Throwable) {
        next()
    }
}
