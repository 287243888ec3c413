/*
 * Player listener that pushes playback events into Compose state.
 */
package com.example.falalapp.ui.screen

import android.view.TextureView
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

class VideoItemPlayerListener(
    private val videoReady: MutableState<Boolean>,
    private val textureRef: MutableState<TextureView?>,
) : Player.Listener {

    /**
     * Set to true on the first rendered frame; this listener never sets it back to false.
     */
    override fun onRenderedFirstFrame() {
        videoReady.value = true
    }

    override fun onVideoSizeChanged(vs: VideoSize) {
        // Does nothing while textureRef holds no view; otherwise re-crops it to the new video
        // size.
        textureRef.value?.let { it.applyCenterCrop(vs.width, vs.height) }
    }
}
