/*
 * Value holder for one media entry: a type string, its url, and an optional thumbnail defaulting
 * to null.
 */
package com.example.falalapp.ui.screen

internal data class LugarMediaItem(
    val type: String,
    val url: String,
    val thumbnail: String? = null
)
