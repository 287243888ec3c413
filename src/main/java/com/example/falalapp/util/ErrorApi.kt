package com.example.falalapp.util

import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Response

/**
 * Traduce la respuesta de error de la API a un mensaje legible para el usuario final.
 * Evita mostrar el cuerpo JSON crudo.
 *
 * Extrae el campo "message" del cuerpo de error y, si no puede, muestra un mensaje
 * genérico con el código HTTP.
 */
fun Response<*>.mensajeError(porDefecto: String): String {
    // The error body can be read only once, and a read failure falls through to the generic
    // message with the HTTP code.
    val crudo = try { errorBody()?.string() } catch (e: Exception) { null }
    if (crudo.isNullOrBlank()) return "$porDefecto (${code()})"
    return try {
        // "message" may be a string or an array, and an array is joined with ". ", so ["a","b"]
        // becomes "a. b". A body that is not JSON yields the generic text.
        val msg = when (val m = JSONObject(crudo).opt("message")) {
            is JSONArray -> (0 until m.length()).joinToString(". ") { m.optString(it) }
            is String -> m
            else -> null
        }?.trim()
        if (!msg.isNullOrBlank()) msg else "$porDefecto (${code()})"
    } catch (e: Exception) { "$porDefecto (${code()})" }
}
