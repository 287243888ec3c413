/*
 * Click action that plays a tap sound, then sends a delete request for one comment and lets
 * CommentDeleteCallback prune the list on success.
 */
package com.example.falalapp.ui.screen

import androidx.compose.runtime.MutableState
import com.example.falalapp.model.VideoComentario
import com.example.falalapp.network.ApiClient
import com.example.falalapp.util.SoundManager

internal class DeleteCommentAction(
    private val comentario: VideoComentario,
    private val token: String,
    private val comentarios: MutableState<List<VideoComentario>>,
) : () -> Unit {
    override fun invoke() {
        SoundManager.tap()
        // Without an id nothing can be deleted, so only the sound plays.
        val cid = comentario.id ?: return
        ApiClient.get().eliminarComentario(token, cid)
            .enqueue(CommentDeleteCallback(comentarios, cid))
    }
}
