/*
 * Handles the feed response: the loading flag is cleared on success or failure, and on success the
 * places accepted by videoFilter are reranked with the local preferences and replace lugares; a
 * missing body gives an empty list.
 */
package com.example.falalapp.ui.screen

import androidx.compose.runtime.MutableState
import com.example.falalapp.LocalFeedPreference
import com.example.falalapp.model.Lugar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FeedLugaresCallback(
    private val localPrefs: LocalFeedPreference,
    private val videoFilter: (Lugar) -> Boolean,
    private val loading: MutableState<Boolean>,
    private val lugares: MutableState<List<Lugar>>,
) : Callback<List<Lugar>> {
    override fun onResponse(call: Call<List<Lugar>>, r: Response<List<Lugar>>) {
        loading.value = false
        lugares.value = localPrefs.rerank((r.body() ?: emptyList()).filter(videoFilter))
    }
    override fun onFailure(call: Call<List<Lugar>>, t: Throwable) { loading.value = false }
}
