package com.example.falalapp.ui.screen

import androidx.compose.ui.platform.UriHandler
import com.example.falalapp.util.SoundManager

internal class ComunidadesTelegramClick(
    private val uriHandler: UriHandler,
    private val telegram: String
) : () -> Unit {
    override fun invoke() {
        SoundManager.tap()
        // Any exception from openUri is discarded, so a failed open does nothing.
        runCatching { uriHandler.openUri(telegram) }
    }
}
