package com.example.falalapp.ui.screen

/** Entrada de video: URL reproducible + miniatura (si la hay). */
internal data class VideoEntry(val playUrl: String, val thumbnail: String? = null)
