package com.example.falalapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/** Los canales a los que publica FcmService. Crear un canal que ya existe no hace nada. */
object NotificationHelper {
    fun createNotificationChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel("mensajes_falala", "Mensajes", NotificationManager.IMPORTANCE_HIGH))
        nm.createNotificationChannel(NotificationChannel("pagos_falala", "Pagos", NotificationManager.IMPORTANCE_HIGH))
        nm.createNotificationChannel(NotificationChannel("novedades_falala", "Novedades", NotificationManager.IMPORTANCE_DEFAULT))
    }
}
