/*
 * Fills the overlay's liked flag, like count and view count from one stats response, setting views
 * from vistas as well; an empty body or a failure leaves all three unchanged.
 */
package com.example.falalapp.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.falalapp.model.VideoStats
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PageOverlayStatsCallback(
    private val liked: MutableState<Boolean>,
    private val likeCount: MutableIntState,
    private val viewCount: MutableIntState,
) : Callback<VideoStats> {
    override fun onResponse(c: Call<VideoStats>, r: Response<VideoStats>) {
        r.body()?.let {
            liked.value = it.liked
            likeCount.intValue = it.total
            viewCount.intValue = it.vistas
        }
    }
    override fun onFailure(c: Call<VideoStats>, t: Throwable) {}
}
