/*
 * Retrofit callbacks that copy server stats into Compose snapshot maps keyed by media index: one
 * rebuilds a liked image's entry, and the other fills video entries for a lugarId.
 */
package com.example.falalapp.ui.screen

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.falalapp.model.ImageStats
import com.example.falalapp.model.VideoStats
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ImageLikeCallback(
    private val imageStats: SnapshotStateMap<Int, ImageStats>,
    private val imgIdx: Int,
    private val previous: ImageStats?
) : Callback<VideoStats> {
    override fun onResponse(call: Call<VideoStats>, response: Response<VideoStats>) {
        // A response without a body, such as an error status, leaves the map unchanged.
        val vs = response.body() ?: return
        // total and liked come from the server. vistas and comentarios carry over from previous, or
        // 0 when previous is null.
        val updated = ImageStats()
        updated.vistas = previous?.vistas ?: 0
        updated.total = vs.total
        updated.liked = vs.liked
        updated.comentarios = previous?.comentarios ?: 0
        // The entry at imgIdx is replaced, or created if absent.
        imageStats.put(imgIdx, updated)
    }
    override fun onFailure(call: Call<VideoStats>, t: Throwable) {}
}

class VideoBatchStatsCallback internal constructor(
    private val allVideos: List<*>,
    private val lugarId: Int,
    private val videoStats: SnapshotStateMap<Int, VideoStats>
) : Callback<Map<String, VideoStats>> {
    override fun onResponse(call: Call<Map<String, VideoStats>>, response: Response<Map<String, VideoStats>>) {
        // Stats are keyed as "<lugarId>_<index>"
        val mapa = response.body() ?: return
        // Only indices below allVideos.size are looked up, so lugarId 7 with three videos reads
        // 7_0, 7_1 and 7_2, and entries for missing keys keep their old values.
        allVideos.indices.forEach { i ->
            mapa["${lugarId}_$i"]?.let { videoStats[i] = it }
        }
    }

    override fun onFailure(call: Call<Map<String, VideoStats>>, t: Throwable) {}
}
