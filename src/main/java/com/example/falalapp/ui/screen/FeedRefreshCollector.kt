/*
 * Starts a feed refresh as the visible index advances, ignoring indexes below nextRefreshAt and
 * any that arrive while a refresh runs. Otherwise it sets refreshing, moves the threshold one list
 * length ahead and enqueues a feed request whose FeedRefreshCallback clears the flag and swaps in
 * the places.
 */
package com.example.falalapp.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.falalapp.LocalFeedPreference
import com.example.falalapp.UserProfile
import com.example.falalapp.model.Lugar
import com.example.falalapp.network.ApiClient
import kotlinx.coroutines.flow.FlowCollector

internal class FeedRefreshCollector(private val context: Context,
    private val nextRefreshAt: MutableState<Int>,
    private val refreshing: MutableState<Boolean>,
    private val lugares: MutableState<List<Lugar>>,
) : FlowCollector<Int> {
    override suspend fun emit(idx: Int) {
        if (idx < nextRefreshAt.value || refreshing.value) {
            return
        }
        refreshing.value = true
        // With 10 places and index 20, the next refresh waits for index 30; an empty list still
        // advances the threshold by 1.
        nextRefreshAt.value = idx + lugares.value.size.coerceAtLeast(1)
        val localPrefs = LocalFeedPreference.get(context)
        val userProfile = UserProfile(context)
        ApiClient.get().getFeed(
            userProfile.userToken?.let { "Bearer $it" },
            userProfile.ciudad!!.takeIf { it.isNotBlank() },
            userProfile.getOrCreateSessionId(),
            localPrefs.getHint()
        ).enqueue(FeedRefreshCallback(localPrefs, refreshing, lugares))
    }
}
