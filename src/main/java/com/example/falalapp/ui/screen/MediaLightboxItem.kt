/*
 * Pairs a media type string with its URL, visible only within this file.
 */
package com.example.falalapp.ui.screen

private data class MediaLightboxItem(val type: String, val url: String)
