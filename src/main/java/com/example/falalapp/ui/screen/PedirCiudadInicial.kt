/*
 * Resolves the city once, then stores ciudad_preguntada in prefs and clears pedirCiudad so the
 * prompt goes away.
 */
package com.example.falalapp.ui.screen

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.example.falalapp.util.UbicacionOnce

internal suspend fun pedirCiudadInicial(context: Context, prefs: SharedPreferences, pedirCiudad: MutableState<Boolean>) {
    UbicacionOnce.resolverCiudad(context)
    // Reached only after resolverCiudad returns without throwing; apply saves in the background.
    prefs.edit().putBoolean("ciudad_preguntada", true).apply()
    pedirCiudad.value = false
}
