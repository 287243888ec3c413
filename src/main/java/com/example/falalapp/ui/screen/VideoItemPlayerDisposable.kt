/*
 * Cleanup for a pooled player: on dispose it detaches the video surface, then hands the player
 * back to PlayerPool; a null player skips both steps.
 */
package com.example.falalapp.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class VideoItemPlayerDisposable(
    private val player: ExoPlayer?,
    private val pool: PlayerPool,
) : DisposableEffectResult {

    override fun dispose() {
        player?.clearVideoSurface()
        player?.let { pool.release(it) }
    }
}
