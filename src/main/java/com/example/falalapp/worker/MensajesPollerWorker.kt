package com.example.falalapp.worker

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.example.falalapp.NotificationHelper
import com.example.falalapp.R
import com.example.falalapp.UserProfile
import com.example.falalapp.network.ApiClient

/**
 * Run every 15 min by registerMensajesPoller while the user is signed in: asks the server how many
 * messages are unread and, if any, shows one notification on "mensajes_falala" (always the same
 * id, so it is replaced instead of piling up).
 */
class MensajesPollerWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val userProfile = UserProfile(applicationContext)
        if (!userProfile.isLoggedIn) return Result.success()
        val r = try {
            ApiClient.get().chatNoLeidos("Bearer ${userProfile.userToken}").execute()
        } catch (_: Exception) {
            return Result.retry()
        }
        if (!r.isSuccessful) return Result.failure()
        val total = (r.body()?.get("total") as? Number)?.toInt() ?: 0
        if (total > 0) notificar(total)
        return Result.success()
    }

    private fun notificar(total: Int) {
        val ctx = applicationContext
        NotificationHelper.createNotificationChannel(ctx)
        val texto = if (total == 1) "Tienes 1 mensaje sin leer" else "Tienes $total mensajes sin leer"
        val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        val notif = NotificationCompat.Builder(ctx, "mensajes_falala")
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle("Falalá")
            .setContentText(texto)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .apply {
                if (intent != null) setContentIntent(
                    PendingIntent.getActivity(ctx, NOTIF_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                )
            }
            .build()
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIF_ID, notif)
    }

    private companion object {
        const val NOTIF_ID = 4201
    }
}
