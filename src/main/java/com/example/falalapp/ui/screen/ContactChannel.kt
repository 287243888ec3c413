/*
 * Describes a contact channel: its label, icon, input keyboard type and hint.
 */
package com.example.falalapp.ui.screen

import androidx.compose.ui.text.input.KeyboardType

internal data class ContactChannel(
    val label: String,
    val icon: String,
    val type: KeyboardType,
    val hint: String,
)
