package com.example.falalapp.ui.screen

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.falalapp.model.Tarjeta
import com.example.falalapp.model.VideoStats
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VideoStatsCallback internal constructor(
    private val allVideos: List<Tarjeta.Video>,
    private val lugarId: Int,
    private val videoStats: SnapshotStateMap<Int, VideoStats>
) : Callback<Any> {
    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        // Stats are keyed as "<lugarId>_<index>"
        val mapa = response.body() as Map<String, VideoStats>? ?: return
        // Only indices found in the map are written; missing keys keep earlier entries. With
        // lugarId 7, index 2 reads key "7_2".
        allVideos.indices.forEach { i ->
            mapa["${lugarId}_$i"]?.let { videoStats[i] = it }
        }
    }

    override fun onFailure(call: Call<Any>, t: Throwable) {}
}
