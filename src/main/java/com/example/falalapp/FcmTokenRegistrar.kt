/*
 * Sends the device's current FCM token to the backend for a logged-in user. It asks Firebase for
 * the token asynchronously, then posts it with the user's bearer token. Failures in either step
 * are only logged.
 */
package com.example.falalapp

import android.content.Context
import android.util.Log
import com.example.falalapp.network.ApiClient
import com.google.firebase.messaging.FirebaseMessaging
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Registra el token FCM actual contra el backend.
 */
object FcmTokenRegistrar {
    fun register(context: Context, userToken: String?) {
        // A null or blank session token returns before Firebase is queried.
        if (userToken.isNullOrBlank()) return
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                if (token.isNullOrBlank()) return@addOnSuccessListener
                // Runs inside Firebase's success listener, so the token is sent only after
                // Firebase returns a non-blank token.
                ApiClient.get()
                    .saveFcmToken("Bearer $userToken", mapOf("token" to token))
                    .enqueue(object : Callback<Any> {
                        override fun onResponse(call: Call<Any>, response: Response<Any>) {}
                        override fun onFailure(call: Call<Any>, t: Throwable) {
                            Log.w("FcmTokenRegistrar", "save token failed: ${t.message}")
                        }
                    })
            }
            .addOnFailureListener { e ->
                Log.w("FcmTokenRegistrar", "getToken failed: ${e.message}")
            }
    }
}
