/*
 * Shows one feed page as a VideoItem for the place picked by wrapping the page number over n; a
 * tap caches that place's social stats in the background, then passes the place as JSON to
 * onLugarClick.
 */
package com.example.falalapp.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.example.falalapp.UserProfile
import com.example.falalapp.model.Lugar
import com.example.falalapp.network.ApiClient
import com.google.gson.Gson

@Composable
internal fun LazyItemScope.FeedItemContent(
    page: Int,
    pool: PlayerPool,
    isFeedActive: Boolean,
    userProfile: UserProfile,
    onLugarClick: (String) -> Unit,
    gson: Gson,
    onChatClick: (Int, String) -> Unit,
    n: Int,
    lugares: MutableState<List<Lugar>>,
    activeIndex: State<Int>,
    appPaused: MutableState<Boolean>,
) {
    // Keyed on page alone, so replacing lugares leaves an already composed page showing its old
    // place; page 7 with n 5 reads index 2.
    val lugar = remember(page) { lugares.value[page % n] }
    val itemModifier = Modifier.fillParentMaxSize()
    val onLugar = remember(lugar, onLugarClick, gson) {
        {
            ApiClient.get().getSocialStats(lugar.id.toString()).enqueue(SocialStatsCallback(lugar.id))
            onLugarClick(gson.toJson(lugar))
        }
    }
    // Playback is requested only for the active page, while the app is unpaused and the feed is
    // active.
    VideoItem(
        itemModifier,
        lugar, lugar.videoIndex,
        pool,
        page == activeIndex.value && !appPaused.value && isFeedActive,
        isFeedActive,
        userProfile,
        onLugar,
        onChatClick
    )
}
