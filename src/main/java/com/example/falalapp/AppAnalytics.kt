/*
 * Tracks one foreground usage session at a time and reports it to the backend, ignoring every
 * network or client error. onForeground either resumes the current session or asks the server to
 * start a new one. The id the server returns is then used by flush to post the cumulative duration
 * and counters. A coroutine calls flush every 30 s while in the foreground, and onBackground calls
 * it once more. The resume check relies on onBackground having recorded its time before the next
 * onForeground. All state lives in the object's fields, which the start callback and the heartbeat
 * coroutine also read and write.
 */
package com.example.falalapp

import android.content.Context
import com.example.falalapp.network.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Sesiones de uso real de la app. Silencioso:
 * cualquier fallo se ignora.
 */
object AppAnalytics {
    private const val HEARTBEAT_MS = 30_000L
    // Un paso breve a segundo plano NO parte la sesión.
    private const val SESSION_GRACE_MS = 120_000L

    private var startedAtMs = 0L
    private var backgroundAtMs = 0L
    private var sessionDbId: String? = null
    private var videosVistos = 0
    private var preguntasIa = 0
    private var cardViews = 0
    private var contactos = 0
    private var heartbeatJob: Job? = null
    private val scope = CoroutineScope(Dispatchers.IO)

    fun onForeground(context: Context) {
        // Dentro del periodo de gracia se reanuda la misma sesión; si no, nueva sesión.
        if (sessionDbId != null) {
            // A session resumes only if a background time was recorded and less than
            // SESSION_GRACE_MS has passed. Backgrounded at t and back at t+90 s gives 90 000 < 120
            // 000, so the same session and counters continue; at t+150 s a new session starts.
            // With no recorded background time, any call starts a new session.
            if (backgroundAtMs > 0 && System.currentTimeMillis() - backgroundAtMs < SESSION_GRACE_MS) {
                backgroundAtMs = 0L
                startHeartbeat()
                return
            }
        }
        val profile = UserProfile(context)
        val sessionKey = profile.resetSessionId()
        val userId = profile.getUserId()?.takeIf { it.isNotBlank() }
        // startedAtMs is not reset on a resume, so the reported duration includes short background
        // gaps.
        startedAtMs = System.currentTimeMillis()
        backgroundAtMs = 0L
        videosVistos = 0; preguntasIa = 0; cardViews = 0; contactos = 0
        // The id stays null until the start response arrives, and flush sends nothing meanwhile.
        sessionDbId = null
        val body = mutableMapOf<String, String>("sessionId" to sessionKey!!, "plataforma" to "android")
        if (userId != null) body["userId"] = userId
        try {
            ApiClient.get().appSessionStart(body).enqueue(object : Callback<Map<String, Any>> {
                override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                    // A missing body or "id" leaves sessionDbId null, so flushes are skipped and
                    // the next onForeground opens a new session.
                    sessionDbId = response.body()?.get("id")?.toString()
                    // Gone to the background meanwhile: the next onForeground starts it.
                    if (backgroundAtMs == 0L) startHeartbeat()
                }
                override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) { }
            })
        } catch (_: Exception) { }
    }

    /**
     * The time is recorded first so that onForeground can measure the gap. The heartbeat is
     * stopped, and the latest totals are then sent once.
     */
    fun onBackground() {
        backgroundAtMs = System.currentTimeMillis()
        heartbeatJob?.cancel()
        heartbeatJob = null
        flush()
    }

    fun videoVisto() { videosVistos += 1 }
    fun preguntaIa() { preguntasIa += 1 }
    fun cardVista() { cardViews += 1 }
    fun contacto() { contactos += 1 }

    private fun startHeartbeat() {
        heartbeatJob?.cancel()
        // Cancelling first keeps a single loop running. The first flush comes HEARTBEAT_MS after
        // start, not immediately.
        heartbeatJob = scope.launch {
            while (isActive) {
                delay(HEARTBEAT_MS)
                flush()
            }
        }
    }

    private fun flush() {
        val id = sessionDbId ?: return
        // This is whole seconds since the session started: 95 500 ms elapsed gives 95. The
        // counters are running totals, not deltas since the last flush.
        val duration = ((System.currentTimeMillis() - startedAtMs) / 1000).toInt().coerceAtLeast(0)
        val body = mapOf(
            "id" to id,
            "durationSec" to duration,
            "videosVistos" to videosVistos,
            "preguntasIa" to preguntasIa,
            "cardViews" to cardViews,
            "contactos" to contactos
        )
        try {
            ApiClient.get().appSessionHeartbeat(body).enqueue(object : Callback<Map<String, Any>> {
                override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) { }
                override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) { }
            })
        } catch (_: Exception) { }
    }
}
