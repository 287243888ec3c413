/*
 * Ends the uploading state when an upload call returns or fails, and calls onMediaChanged only for
 * a successful HTTP response.
 */
package com.example.falalapp.ui.screen

import androidx.compose.runtime.MutableState
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MediaUploadCallback internal constructor(
    private val onMediaChanged: () -> Unit,
    private val uploadingMedia: MutableState<Boolean>
) : Callback<Map<String, Any>> {
    override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
        // Cleared before the success check so error responses also stop the uploading state.
        uploadingMedia.value = false
        if (response.isSuccessful) onMediaChanged()
    }

    override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
        uploadingMedia.value = false
    }
}
