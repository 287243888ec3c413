/*
 * Completes a feed refresh: the refreshing flag is cleared either way, and a successful response
 * is filtered to places with feed video and reranked. Lugares is replaced only when the result is
 * non-empty, so an empty or failed refresh keeps the current feed.
 */
package com.example.falalapp.ui.screen

import androidx.compose.runtime.MutableState
import com.example.falalapp.LocalFeedPreference
import com.example.falalapp.model.Lugar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FeedRefreshCallback(private val localPrefs: LocalFeedPreference,
    private val refreshing: MutableState<Boolean>,
    private val lugares: MutableState<List<Lugar>>,
) : Callback<List<Lugar>> {
    override fun onResponse(call: Call<List<Lugar>>, r: Response<List<Lugar>>) {
        refreshing.value = false
        val fresh = localPrefs.rerank((r.body() ?: emptyList()).filter { esLugarConVideoFeed(it) })
        if (fresh.isNotEmpty()) lugares.value = fresh
    }
    override fun onFailure(call: Call<List<Lugar>>, t: Throwable) { refreshing.value = false }
}
