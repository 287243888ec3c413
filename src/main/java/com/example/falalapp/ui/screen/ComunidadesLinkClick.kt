/*
 * Plays the tap sound, then opens url; runCatching swallows any openUri failure.
 */
package com.example.falalapp.ui.screen

import androidx.compose.ui.platform.UriHandler
import com.example.falalapp.util.SoundManager

internal class ComunidadesLinkClick(
    private val uriHandler: UriHandler,
    private val url: String
) : () -> Unit {
    override fun invoke() {
        SoundManager.tap()
        runCatching { uriHandler.openUri(url) }
    }
}
