/*
 * On disposal, releases every player in the pool and both preload players, so none of them can be
 * used afterward.
 */
package com.example.falalapp.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerDisposer(private val pool: PlayerPool, private val preload1: ExoPlayer, private val preload2: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        pool.all.forEach { it.release() }; preload1.release(); preload2.release()
    }
}
