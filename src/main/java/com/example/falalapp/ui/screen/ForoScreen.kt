package com.example.falalapp.ui.screen

private val CATEGORIAS = listOf("Todas","educacion","salud","crianza","recreacion","general")

/**
 * Keys must match CATEGORIAS entries exactly; values add accented display text.
 */
private val CAT_LABEL = mapOf(
    "Todas"      to "Todas",
    "educacion"  to "Educación",
    "salud"      to "Salud",
    "crianza"    to "Crianza",
    "recreacion" to "Recreación",
    "general"    to "General"
)
