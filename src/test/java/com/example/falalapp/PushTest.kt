/*
 * Hands messages to FcmService as Firebase would and inspects the notifications that Robolectric's
 * NotificationManager shadow collects. Message kinds go to different channels, and the chat
 * notification's intent carries the extras MainActivity reads. A message for the chat open in
 * AppState is not shown but is still emitted on AppState.incomingChat. permiso runs before each
 * test: it grants the notification permission and clears any open chat, because AppState lasts
 * across the tests in this process.
 */
package com.example.falalapp

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each read re-queries the shadow and includes notifications posted since the
     * last read.
     */
    private val shown get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    // as Firebase hands a push to the app's service
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.setupService(FcmService::class.java)
            .onMessageReceived(RemoteMessage.Builder("falala@fcm.googleapis.com").setData(mapOf(*data)).build())

    @Before
    fun permiso() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AppState.activeChatLugarId = null // a chat left open by another test in this process
    }

    @Test
    fun eachKindIsShownOnItsChannelWithTheExtrasMainActivityReads() {
        push("tipo" to "pago_confirmado", "body" to "Pago recibido")
        Thread.sleep(2) // without a conversation or transfer id, the millisecond is the notification's id
        push("tipo" to "welcome_credit", "lugarId" to "1", "lugarNombre" to "Granja")
        push("lugarId" to "1", "lugarNombre" to "Granja", "conversacionId" to "c9", "dueno" to "true", "body" to "Hola")
        // associateBy keeps one notification per channel; together with the size check, this
        // proves there are three notifications on three different channels.
        val byChannel = shown.associateBy { it.channelId }
        assertEquals(setOf("pagos_falala", "novedades_falala", "mensajes_falala"), byChannel.keys)
        assertEquals(3, shown.size)
        // The shadow exposes the Intent saved in the PendingIntent, so its extras can be read
        // directly.
        val chat = shadowOf(byChannel.getValue("mensajes_falala").contentIntent).savedIntent
        assertTrue(chat.getBooleanExtra("abrirChat", false))
        assertEquals(listOf("c9", "1", "true"), listOf("conversacionId", "lugarId", "dueno").map { chat.getStringExtra(it) })
        assertEquals("1", shadowOf(byChannel.getValue("novedades_falala").contentIntent).savedIntent.getStringExtra("lugarId"))
    }

    @Test
    fun theOpenChatAndAMissingPermissionShowNothing() {
        val refrescos = mutableListOf<String>()
        // With Dispatchers.Unconfined the collector runs in the emitting thread, so each emission
        // is recorded before push returns.
        val chat = CoroutineScope(Dispatchers.Unconfined).launch { AppState.incomingChat.collect { refrescos += it } }
        AppState.activeChatLugarId = "1"
        try {
            push("lugarId" to "1", "body" to "Hola")
            // the open chat still refreshes without the permission to notify
            shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
            push("lugarId" to "1", "body" to "¿Sigues ahí?")
        } finally {
            AppState.activeChatLugarId = null
            chat.cancel()
        }
        // Both messages for the open chat refreshed it, with and without the permission.
        assertEquals(listOf("1", "1"), refrescos)
        // Sent with the permission still denied and no chat open.
        push("tipo" to "roi_report")
        // Neither the open chat's messages nor roi_report produced a notification.
        assertTrue(shown.isEmpty())
    }

    @Test
    fun aNewTokenReachesTheServerForTheSignedInUser() {
        val server = TestBackend.server
        UserProfile(app).saveUserAuth(server.issueToken("u1", System.currentTimeMillis() / 1000 + 3600), "u1", "Ana", "ana@falala.test", "free")
        Robolectric.setupService(FcmService::class.java).onNewToken("token-del-dispositivo")
        // The upload is asynchronous, so the main looper is idled until the server lists the token
        // for u1.
        waitFor { "token-del-dispositivo" in server.fcmTokens("u1") }
    }
}
