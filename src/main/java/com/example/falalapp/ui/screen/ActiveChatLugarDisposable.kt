/*
 * Clears AppState.activeChatLugarId when the Compose disposable effect that returns this object is
 * disposed.
 */
package com.example.falalapp.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import com.example.falalapp.AppState

class ActiveChatLugarDisposable : DisposableEffectResult {
    override fun dispose() {
        AppState.activeChatLugarId = null
    }
}
