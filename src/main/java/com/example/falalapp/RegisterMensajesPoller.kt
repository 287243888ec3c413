/*
 * Links message polling and push-token upload to the login state. When the user is logged in, it
 * sends the current FCM token to the backend with the user's bearer token and schedules a periodic
 * worker. When logged out, it cancels that work by tag.
 */
package com.example.falalapp

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.example.falalapp.network.ApiClient
import com.example.falalapp.worker.MensajesPollerWorker
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.TimeUnit
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

fun registerMensajesPoller(userProfile: UserProfile, activity: MainActivity) {
    if (userProfile.isLoggedIn) {
        // The auth header value built from the stored user token, used for the token upload.
        val token = "Bearer ${userProfile.userToken}"
        // The token arrives asynchronously, and the worker below is scheduled right away without
        // waiting for it.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { fcmToken ->
            if (!fcmToken.isNullOrBlank()) {
                ApiClient.get().saveFcmToken(token, mapOf("token" to fcmToken))
                    .enqueue(object : Callback<Any> {
                        // Both the response and any failure are ignored, so a failed upload is not
                        // retried here.
                        override fun onResponse(call: Call<Any>, response: Response<Any>) {}
                        override fun onFailure(call: Call<Any>, t: Throwable) {}
                    })
            }
        }
        // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
        val req = PeriodicWorkRequest.Builder(
            MensajesPollerWorker::class.java, 15, TimeUnit.MINUTES
        ).addTag("mensajes_poller").build()
        // KEEP leaves a poller that is already scheduled untouched, so repeated calls do not reset
        // its timing.
        WorkManager.getInstance(activity).enqueueUniquePeriodicWork(
            "mensajes_poller", ExistingPeriodicWorkPolicy.KEEP, req
        )
    } else {
        // This uses the same tag added above, which stops the poller after logout.
        WorkManager.getInstance(activity).cancelAllWorkByTag("mensajes_poller")
    }
}
