/*
 * Lends out a fixed set of ExoPlayer instances in first-in-first-out order and takes them back
 * reset for reuse.
 */
package com.example.falalapp.ui.screen

class PlayerPool(val all: List<androidx.media3.exoplayer.ExoPlayer>) {
    private val free = ArrayDeque<androidx.media3.exoplayer.ExoPlayer>().apply { addAll(all) }
    /**
     * Returns null once every player is lent out; the pool never creates more.
     */
    fun acquire(): androidx.media3.exoplayer.ExoPlayer? = free.removeFirstOrNull()
    fun release(p: androidx.media3.exoplayer.ExoPlayer) {
        p.pause(); p.clearVideoSurface(); p.clearMediaItems(); free.addLast(p)
    }
}
