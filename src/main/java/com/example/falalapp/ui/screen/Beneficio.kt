/*
 * Pairs an icon string with a title and a description, visible only in this file.
 */
package com.example.falalapp.ui.screen

private data class BeneficioConIcono(val icon: String, val titulo: String, val desc: String)
