package com.example.falalapp.data

import com.example.falalapp.network.ApiClient
import com.example.falalapp.ui.screen.CursoVideoCallback

/** Reports course viewing progress to the backend; the answer is not read. */
object AnalyticsTracker {
    fun trackCursoProgress(cursoId: Long, userKey: String, progreso: Int, capituloActual: Int, completado: Boolean) {
        val body = mapOf<String, Any>(
            "userKey" to userKey, "progreso" to progreso,
            "capituloActual" to capituloActual, "completado" to completado
        )
        ApiClient.get().registrarVistaCurso(cursoId, body).enqueue(CursoVideoCallback())
    }
}
