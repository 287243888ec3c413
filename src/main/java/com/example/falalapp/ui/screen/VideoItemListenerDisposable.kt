/*
 * Compose disposable result that removes the given listener from its player when the effect is
 * disposed.
 */
package com.example.falalapp.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class VideoItemListenerDisposable(
    private val player: ExoPlayer,
    private val listener: VideoItemPlayerListener,
) : DisposableEffectResult {

    override fun dispose() {
        player.removeListener(listener)
    }
}
