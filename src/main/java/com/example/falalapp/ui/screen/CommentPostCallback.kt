/*
 * Finishes posting a comment: both outcomes clear the sending flag, and any response also clears
 * the typed text and puts a returned comment at the top of the list.
 */
package com.example.falalapp.ui.screen

import androidx.compose.runtime.MutableState
import com.example.falalapp.model.VideoComentario
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class CommentPostCallback(
    private val enviando: MutableState<Boolean>,
    private val comentarios: MutableState<List<VideoComentario>>,
    private val texto: MutableState<String>,
) : Callback<VideoComentario> {

    override fun onResponse(call: Call<VideoComentario>, response: Response<VideoComentario>) {
        enviando.value = false
        // A response without a body, such as an error status, adds nothing, yet the text below is
        // still cleared.
        response.body()?.let { comentarios.value = listOf(it) + comentarios.value }
        texto.value = ""
    }

    override fun onFailure(call: Call<VideoComentario>, t: Throwable) {
        enviando.value = false
    }
}
