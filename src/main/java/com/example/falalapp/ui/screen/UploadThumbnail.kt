/*
 * Replaces the thumbnail of one video on a card, with vIdx choosing the video. The image bytes
 * from the Uri go out as a multipart part named "thumbnail", and the call runs synchronously
 * inside the coroutine. All follow-up happens in one switch to the main thread: clearing the flag,
 * showing toasts and calling onMediaChanged.
 */
package com.example.falalapp.ui.screen

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.falalapp.model.Tarjeta
import com.example.falalapp.network.ApiClient

import kotlin.io.readBytes

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

// ── Subir miniatura de video ──────────────────────────────────────────────────

internal suspend fun uploadThumbnail(
    context: Context,
    uri: Uri,
    token: String,
    tarjeta: Tarjeta,
    vIdx: Int,
    uploadingThumbnail: MutableState<Boolean>,
    onMediaChanged: () -> Unit
) {
    try {
        val stream = context.contentResolver.openInputStream(uri)
        val bytes  = stream?.use { it.readBytes() } ?: run {
            withContext(Dispatchers.Main) { uploadingThumbnail.value = false }
            return
        }
        val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
        val part = MultipartBody.Part.createFormData(
            "thumbnail", "thumb.jpg", bytes.toRequestBody(mime.toMediaTypeOrNull())
        )
        // execute blocks the calling thread until the response arrives, so this must run off the
        // main thread. Network errors throw and are caught below.
        val resp = ApiClient.get()
            .actualizarThumbnailVideo(token, tarjeta.id ?: "", vIdx, part)
            .execute()
        withContext(Dispatchers.Main) {
            uploadingThumbnail.value = false
            if (resp.isSuccessful) {
                Toast.makeText(context, "Miniatura actualizada ✓", Toast.LENGTH_SHORT).show()
                onMediaChanged()
            } else {
                // The error body is cut to 120 characters. With no error body, a 404 reads "Error:
                // HTTP 404".
                val err = resp.errorBody()?.string()?.take(120)
                    ?: "HTTP ${resp.code()}"
                Toast.makeText(context, "Error: $err", Toast.LENGTH_LONG).show()
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            uploadingThumbnail.value = false
            Toast.makeText(context, "Error de red: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
