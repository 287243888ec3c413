/*
 * Keeps ratio equal to the player's reported width divided by its height.
 */
package com.example.falalapp.ui.screen

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

internal class CursoVideoListener(private val ratio: MutableState<Float>) : Player.Listener {
  override fun onVideoSizeChanged(videoSize: VideoSize) {
    // This skips zero sizes, so 1920x1080 gives about 1.78.
    if (videoSize.height > 0 && videoSize.width > 0) ratio.value = videoSize.width.toFloat() / videoSize.height
  }
}
