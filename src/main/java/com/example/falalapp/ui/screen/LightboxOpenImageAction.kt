package com.example.falalapp.ui.screen

import androidx.compose.runtime.MutableIntState
import com.example.falalapp.model.Tarjeta

internal class LightboxOpenImageAction(
    private val allVideos: List<Tarjeta.Video>,
    private val imageIdx: Int,
    private val lightboxIndex: MutableIntState
) : () -> Unit {
    /**
     * With 3 videos and imageIdx 0, the lightbox index becomes 3.
     */
    override fun invoke() {
        // Images follow the videos in the lightbox
        lightboxIndex.intValue = allVideos.size + imageIdx
    }
}
