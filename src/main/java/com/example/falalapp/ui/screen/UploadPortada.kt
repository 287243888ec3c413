/*
 * Uploads a chosen image as a card's cover. It reads all the bytes behind the Uri, wraps them in a
 * multipart part named "imagen", and queues the request with the card id and the "portada" slot.
 * The caller's uploadingPortada flag is cleared on every exit path, and onMediaChanged runs only
 * after a successful response.
 */
package com.example.falalapp.ui.screen

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.example.falalapp.model.Tarjeta
import com.example.falalapp.network.ApiClient

import kotlin.io.readBytes

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// ── Subir portada ─────────────────────────────────────────────────────────────

internal suspend fun uploadPortada(
    context: Context,
    uri: Uri,
    token: String,
    tarjeta: Tarjeta,
    uploadingPortada: MutableState<Boolean>,
    onMediaChanged: () -> Unit
) {
    try {
        val stream = context.contentResolver.openInputStream(uri)
        // If the resolver returns no stream, the upload stops here, and the flag is reset on the
        // main thread because it is Compose state.
        val bytes  = stream?.use { it.readBytes() } ?: run {
            withContext(Dispatchers.Main) { uploadingPortada.value = false }
            return
        }
        // If the resolver reports no type, the upload defaults to image/jpeg.
        val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
        val part = MultipartBody.Part.createFormData(
            "imagen", "portada.jpg", bytes.toRequestBody(mime.toMediaTypeOrNull())
        )
        // enqueue returns at once, so this function ends before the server answers and the
        // callbacks clear the flag. A null card id is sent as an empty string.
        ApiClient.get()
            .subirImagenTarjeta(token, tarjeta.id ?: "", "portada", part)
            .enqueue(object : Callback<Map<String, Any>> {
                override fun onResponse(
                    call: Call<Map<String, Any>>,
                    response: Response<Map<String, Any>>,
                ) {
                    uploadingPortada.value = false
                    if (response.isSuccessful) onMediaChanged()
                }

                override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                    uploadingPortada.value = false
                }
            })
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { uploadingPortada.value = false }
    }
}
