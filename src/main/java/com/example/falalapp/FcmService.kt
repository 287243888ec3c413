/*
 * Handles Firebase push messages. A chat message for the chat that is open right now goes only to
 * AppState's event bus. Every other message becomes a system notification, and tapping it opens
 * MainActivity with extras chosen from the "tipo" data field. A refreshed FCM token is sent to the
 * backend only when a user token is stored in "falala_user_prefs". The notification id is used as
 * both the PendingIntent request code and the notify id, so a later push for the same conversation
 * or transfer replaces the earlier notification.
 */
package com.example.falalapp

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.example.falalapp.network.ApiClient
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FcmService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        registrarToken(token)
    }

    private fun registrarToken(token: String) {
        // The refreshed token is dropped when no session token is stored, and nothing in this
        // method retries it.
        val authToken = prefs().getString("user_token", null) ?: return

        // The request is enqueued asynchronously and both callbacks are empty, so the outcome is
        // neither awaited nor reported.
        ApiClient.get()
            .saveFcmToken("Bearer $authToken", mapOf("token" to token))
            .enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {}
                override fun onFailure(call: Call<Any>, t: Throwable) {}
            })
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        val n = message.notification
        val d = message.data

        val lugarNombre = d["lugarNombre"].orEmpty()
        val eventoSlug  = d["slug"].orEmpty()
        // Title falls back from the notification payload to the place name, then to "Falalá". Body
        // tries the notification body, then the data keys "body" and "message", then a fixed text.
        val title = n?.title ?: if (lugarNombre.isNotBlank()) lugarNombre else "Falalá"
        val body  = n?.body ?: d["body"] ?: d["message"] ?: "Tienes un mensaje nuevo"

        val conversacionId = d["conversacionId"].orEmpty()
        val lugarId        = d["lugarId"].orEmpty()
        val tipo           = d["tipo"].orEmpty()
        val transferenciaId = d["transferenciaId"].orEmpty()

        // Sin notificación si estás justo en esa pantalla (solo mensajes de chat)
        if (tipo.isBlank() && lugarId.isNotBlank() && lugarId == AppState.activeChatLugarId) {
            // Only plain chat pushes (empty tipo) for the open place are suppressed. For example,
            // lugarId "42" with activeChatLugarId "42" emits "42" on incomingChat and shows
            // nothing, while a "transferencia" push for the same place still notifies.
            AppState.notificarNuevoMensaje(lugarId)
            return
        }

        // On API 33+ without POST_NOTIFICATIONS nothing is shown; the in-chat event above needs no
        // permission.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return
        }

        // FalalaApp creates the channel on a background thread, which may not have run yet when a
        // push arrives, so it is created here before posting.
        NotificationHelper.createNotificationChannel(this) // solo por las dudas

        try {
            // The id comes from the conversation id, else the transfer id, else the current time,
            // hashed to an Int. Repeated pushes for one conversation share an id, while time-based
            // ids give a new notification each time.
            val id = when {
                conversacionId.isNotBlank() -> conversacionId
                transferenciaId.isNotBlank() -> transferenciaId
                else -> System.currentTimeMillis().toString()
            }.hashCode()

            // ── Intent con datos según tipo de notificación ───────────────────
            val intent = Intent(this, MainActivity::class.java).apply {
                // With both flags, an existing MainActivity at the top of the task receives the
                // extras instead of a new copy being stacked.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                when (tipo) {
                    "transferencia" -> {
                        putExtra("tipo", "transferencia")
                        if (transferenciaId.isNotBlank()) putExtra("transferenciaId", transferenciaId)
                        putExtra("notifTitle", title)
                        putExtra("notifBody", body)
                    }
                    "pago_confirmado" -> {
                        putExtra("tipo", "pago_confirmado")
                    }
                    "invitacion_evento" -> {
                        putExtra("tipo", "invitacion_evento")
                        if (eventoSlug.isNotBlank()) putExtra("eventoSlug", eventoSlug)
                    }
                    "roi_report" -> {
                        putExtra("tipo", "roi_report")
                    }
                    "welcome_credit" -> {
                        putExtra("tipo", "welcome_credit")
                        if (lugarId.isNotBlank())     putExtra("lugarId", lugarId)
                        if (lugarNombre.isNotBlank())  putExtra("lugarNombre", lugarNombre)
                    }
                    else -> {
                        // An empty or unrecognised tipo is treated as a chat message, the same
                        // case that the open-chat check above suppresses.
                        putExtra("abrirChat", true)
                        if (conversacionId.isNotBlank()) putExtra("conversacionId", conversacionId)
                        if (lugarId.isNotBlank())        putExtra("lugarId", lugarId)
                        if (lugarNombre.isNotBlank())    putExtra("lugarNombre", lugarNombre)
                        if (d["dueno"] == "true")        putExtra("dueno", "true")
                    }
                }
            }

            // FLAG_UPDATE_CURRENT swaps in the new extras when a PendingIntent with the same
            // request code already exists. FLAG_IMMUTABLE is required on API 31 and higher.
            val pendingIntent = PendingIntent.getActivity(
                this, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or
                PendingIntent.FLAG_IMMUTABLE
            )

            val largeIconBitmap = BitmapFactory.decodeResource(resources, R.drawable.mascota)

            // Seleccionar canal según tipo
            val canal = when (tipo) {
                "pago_confirmado"   -> "pagos_falala"
                "invitacion_evento" -> "novedades_falala"
                "roi_report"        -> "novedades_falala"
                "welcome_credit"    -> "novedades_falala"
                else                -> "mensajes_falala"
            }

            // Category distinta por tipo: el sistema agrupa visualmente por esto
            val category = when (tipo) {
                "pago_confirmado"   -> NotificationCompat.CATEGORY_STATUS
                "invitacion_evento" -> NotificationCompat.CATEGORY_PROMO
                "roi_report"        -> NotificationCompat.CATEGORY_PROMO
                "welcome_credit"    -> NotificationCompat.CATEGORY_PROMO
                else                -> NotificationCompat.CATEGORY_MESSAGE
            }

            // On Android 8 and higher the channel's importance decides how intrusive the
            // notification is, and PRIORITY_HIGH only applies on older versions.
            // VISIBILITY_PRIVATE hides the title and body on a secure lock screen.
            val notif = NotificationCompat.Builder(this, canal)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setLargeIcon(largeIconBitmap)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setColor(0xFF7CC41F.toInt())
                .setCategory(category)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .build()

            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(id, notif)
        } catch (e: Exception) {
            // Any failure while building or posting is logged and that push is not shown.
            Log.e("FalalaFCM", "Error notificación", e)
        }
    }

    /**
     * This is the same preferences file that registrarToken reads "user_token" from.
     */
    private fun prefs(): SharedPreferences {
        return getSharedPreferences(
            "falala_user_prefs",
            Context.MODE_PRIVATE
        )
    }
}
