package com.example.falalapp.ui.screen

import androidx.compose.runtime.MutableIntState

internal class LightboxOpenAction(
    private val globalIdx: Int,
    private val lightboxIndex: MutableIntState
) : () -> Unit {
    /**
     * Writes globalIdx unchanged, with no offset, unlike LightboxOpenImageAction.
     */
    override fun invoke() {
        lightboxIndex.intValue = globalIdx
    }
}
