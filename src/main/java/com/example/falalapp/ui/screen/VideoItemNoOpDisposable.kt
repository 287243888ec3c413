/*
 * Disposable result with an empty dispose, for effects that need no cleanup.
 */
package com.example.falalapp.ui.screen

import androidx.compose.runtime.DisposableEffectResult

class VideoItemNoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
