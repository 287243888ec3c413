/*
 * Waits 1.2 seconds, then asks for the notification permission through the activity's launcher
 * only if it is not yet granted. If the coroutine is cancelled during the delay, no request is
 * made.
 */
package com.example.falalapp

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay

/**
 * Pide permiso para mostrar notificaciones en Android 13+.
 * Espera 1,2 s antes de pedirlo.
 */
suspend fun requestNotificationPermission(activity: MainActivity) {
    delay(1200)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val granted = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

        // Once granted, later calls only wait and return.
        if (!granted) {
            activity.notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
