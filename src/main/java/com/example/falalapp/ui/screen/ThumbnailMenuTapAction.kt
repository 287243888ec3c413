/*
 * Plays a tap sound, then sets thumbnailMenuVideoIndex to this action's globalIdx.
 */
package com.example.falalapp.ui.screen

import androidx.compose.runtime.MutableState
import com.example.falalapp.util.SoundManager

internal class ThumbnailMenuTapAction(
    private val globalIdx: Int,
    private val thumbnailMenuVideoIndex: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        SoundManager.tap()
        thumbnailMenuVideoIndex.value = globalIdx
    }
}
