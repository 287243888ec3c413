/*
 * Replaces the shared comment list with the loaded comments; a response with no body, such as an
 * error status, empties the list, while a network failure leaves it unchanged.
 */
package com.example.falalapp.ui.screen

import androidx.compose.runtime.MutableState
import com.example.falalapp.model.VideoComentario
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class CommentsLoadCallback(
    private val comentarios: MutableState<List<VideoComentario>>,
) : Callback<List<VideoComentario>> {

    override fun onResponse(
        call: Call<List<VideoComentario>>,
        response: Response<List<VideoComentario>>,
    ) {
        comentarios.value = response.body() ?: emptyList()
    }

    override fun onFailure(call: Call<List<VideoComentario>>, t: Throwable) = Unit
}
