/*
 * Copies per-image stats from a Retrofit response into imageStats, keyed by image position; a
 * failed call changes nothing.
 */
package com.example.falalapp.ui.screen

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.falalapp.model.ImageStats
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ImageStatsCallback internal constructor(
    private val allImages: List<String>,
    private val lugarId: Int,
    private val imageStats: SnapshotStateMap<Int, ImageStats>
) : Callback<Map<String, ImageStats>> {
    override fun onResponse(call: Call<Map<String, ImageStats>>, response: Response<Map<String, ImageStats>>) {
        // Stats are keyed as "<lugarId>_<index>"
        val mapa = response.body() ?: return
        // With lugarId 7 and three images, keys 7_0 to 7_2 are looked up; absent keys keep any
        // earlier entry.
        allImages.indices.forEach { i ->
            mapa["${lugarId}_$i"]?.let { imageStats[i] = it }
        }
    }

    override fun onFailure(call: Call<Map<String, ImageStats>>, t: Throwable) {}
}
