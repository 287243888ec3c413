/*
 * Applies a like response to the overlay state: a body sets the liked flag and the like count from
 * its total, while an empty body or a failure leaves both unchanged.
 */
package com.example.falalapp.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.falalapp.model.VideoStats
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PageOverlayLikeCallback(
    private val liked: MutableState<Boolean>,
    private val likeCount: MutableIntState,
) : Callback<VideoStats> {
    override fun onResponse(c: Call<VideoStats>, r: Response<VideoStats>) {
        r.body()?.let {
            liked.value = it.liked
            likeCount.intValue = it.total
        }
    }
    override fun onFailure(c: Call<VideoStats>, t: Throwable) {}
}
