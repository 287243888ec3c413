/*
 * Reads an image from a content Uri, wraps it as a multipart part named imagen and enqueues an
 * upload to the tarjeta's galeria slot. MediaUploadCallback then clears uploadingMedia and, on
 * success, calls onMediaChanged. A null stream or any exception sets uploadingMedia to false on
 * the main thread instead.
 */
package com.example.falalapp.ui.screen

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.falalapp.model.Tarjeta
import com.example.falalapp.network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun uploadTarjetaImage(
    context: Context,
    uri: Uri,
    token: String,
    tarjeta: Tarjeta,
    uploadingMedia: MutableState<Boolean>,
    onMediaChanged: () -> Unit
) {
    try {
        val stream = context.contentResolver.openInputStream(uri) ?: run {
            withContext(Dispatchers.Main) { uploadingMedia.value = false }
            return
        }
        // Loads the whole file into memory; use closes the stream even if reading throws.
        val bytes = stream.use { it.readBytes() }
        // Unknown content types are sent as image/jpeg, and the file name is always foto.jpg.
        val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
        val reqBody = bytes.toRequestBody(mimeType.toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("imagen", "foto.jpg", reqBody)
        ApiClient.get().subirImagenTarjeta(token, tarjeta.id ?: "", "galeria", part)
            .enqueue(MediaUploadCallback(onMediaChanged, uploadingMedia))
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { uploadingMedia.value = false }
    }
}
