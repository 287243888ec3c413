package com.example.falalapp.ui.screen

import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.example.falalapp.model.Lugar
import kotlinx.coroutines.flow.FlowCollector

internal class PreloadCollector(private val n: Int,
    private val preload1: ExoPlayer,
    private val preload2: ExoPlayer,
    private val lugares: MutableState<List<Lugar>>,
) : FlowCollector<Int> {
    // Prepares the videos two and three pages ahead, unless one of the players already holds them.
    override suspend fun emit(idx: Int) {
        // The double modulo wraps past the end. With n = 5 and idx = 4, this picks item 1.
        val l2 = lugares.value[(idx % n + 2) % n]
        val u2 = videoUrlFor(l2, l2.videoIndex)
        // Checks both players so a URL that either one is already preparing is not loaded again.
        if (!u2.isNullOrBlank() && !isPreloading(preload1, u2) && !isPreloading(preload2, u2)) {
            preload1.setMediaItem(MediaItem.fromUri(u2))
            preload1.prepare()
        }
        val l3 = lugares.value[(idx % n + 3) % n]
        val u3 = videoUrlFor(l3, l3.videoIndex)
        // The three-ahead video goes to the player that doesn't hold the two-ahead one.
        val libre = if (!u2.isNullOrBlank() && isPreloading(preload2, u2)) preload1 else preload2
        if (!u3.isNullOrBlank() && !isPreloading(preload2, u3) && !isPreloading(preload1, u3)) {
            libre.setMediaItem(MediaItem.fromUri(u3))
            libre.prepare()
        }
    }
}
