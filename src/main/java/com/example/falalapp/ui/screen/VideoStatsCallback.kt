package com.example.falalapp.ui.screen

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.falalapp.model.ImageStats
import com.example.falalapp.model.VideoStats
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VideoStatsCallback(
    private val imageStats: SnapshotStateMap<Int, ImageStats>,
    private val imgIdx: Int,
    private val s: ImageStats?
) : Callback<VideoStats> {
    override fun onResponse(call: Call<VideoStats>, response: Response<VideoStats>) {
        // A null body, which Retrofit gives for non-2xx responses, leaves imageStats unchanged.
        val vs = response.body() ?: return
        // total and liked come from the server. vistas and comentarios carry over from s, or 0
        // when s is null.
        val updated = ImageStats()
        updated.vistas = s?.vistas ?: 0
        updated.total = vs.total
        updated.liked = vs.liked
        updated.comentarios = s?.comentarios ?: 0
        // Writing to the SnapshotStateMap notifies Compose readers of this index.
        imageStats.put(imgIdx, updated)
    }
    override fun onFailure(call: Call<VideoStats>, t: Throwable) {}
}
