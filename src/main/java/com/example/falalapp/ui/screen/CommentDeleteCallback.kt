/*
 * Removes a deleted comment from the shared comment list once the server answers the delete
 * request with a successful status, while network failures leave the list as it was.
 */
package com.example.falalapp.ui.screen

import androidx.compose.runtime.MutableState
import com.example.falalapp.model.VideoComentario
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class CommentDeleteCallback(
    private val comentarios: MutableState<List<VideoComentario>>,
    private val cid: String,
) : Callback<Map<String, Any>> {

    override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
        if (response.isSuccessful) {
            // Filtering builds a new list, so the state changes, and every entry carrying this id
            // is dropped.
            comentarios.value = comentarios.value.filter { it.id != cid }
        }
    }

    override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) = Unit
}
