package com.example.falalapp.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.falalapp.LocalFeedPreference
import com.example.falalapp.UserProfile
import com.example.falalapp.model.Lugar
import com.example.falalapp.network.ApiClient
import kotlinx.coroutines.flow.FlowCollector

internal class FeedRefreshCollector<T>(private val context: Context,
    private val nextRefreshAtDelegate: MutableState<Int>,
    private val refreshingFeedDelegate: MutableState<Boolean>,
    private val lugaresDelegate: MutableState<List<Lugar>>,
) : FlowCollector<Int> {
    override suspend fun emit(idx: Int) {
        // Does nothing below the threshold or while a refresh is in flight, so at most one request
        // is outstanding.
        if (idx < nextRefreshAtDelegate.value || refreshingFeedDelegate.value) {
            return
        }
        refreshingFeedDelegate.value = true
        // Sets the next threshold one list length ahead. At index 20 with 10 items, it waits for
        // 30. An empty list still advances by 1.
        nextRefreshAtDelegate.value = idx + lugaresDelegate.value.size.coerceAtLeast(1)
        val localPrefs = LocalFeedPreference.get(context)
        val userProfile = UserProfile(context)
        ApiClient.get().getFeed(
            userProfile.userToken?.let { "Bearer $it" },
            userProfile.ciudad!!.takeIf { it.isNotBlank() },
            userProfile.getOrCreateSessionId(),
            localPrefs.getHint()
        ).enqueue(FeedRefreshCallback(localPrefs, refreshingFeedDelegate, lugaresDelegate))
    }
}
