/*
 * Holds a chapter's title, its video URL and its length in whole minutes.
 */
package com.example.falalapp.ui.screen

internal data class Capitulo(val titulo: String, val videoUrl: String, val duracionMin: Int)
