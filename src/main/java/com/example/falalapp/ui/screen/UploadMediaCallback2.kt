package com.example.falalapp.ui.screen

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Failure and response are treated alike: next always runs once.
 */
private class UploadMediaCallback2(private val next: () -> Unit) : Callback<Any?> {
    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        next()
    }
    override fun onFailure(call: Call<Any?>, t: Throwable) {
        next()
    }
}
