/*
 * Plain value holder pairing the fecha string with three Float figures: views, clicks and gastado.
 */
package com.example.falalapp.ui.screen

data class DiaMet(val fecha: String, val views: Float, val clicks: Float, val gastado: Float)
