/*
 * Pairs a document-type code with its label, visible within this module.
 */
package com.example.falalapp.ui.screen

internal data class TipoDoc(val code: String, val label: String)
