/*
 * Handles the backend's reply to an email login: a successful response with a body stores the
 * token and user fields in the profile, registers the push token using the backend token, and then
 * runs onSuccess, while anything else writes a message into the shared error state. Loading is
 * cleared first on every path, so the spinner stops whatever the outcome.
 */
package com.example.falalapp.ui.screen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.falalapp.FcmTokenRegistrar
import com.example.falalapp.UserProfile
import com.example.falalapp.model.ParentAuthResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EmailLoginCallback(
    private val userProfile: UserProfile,
    private val context: Context,
    private val onSuccess: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>
) : Callback<ParentAuthResponse> {

    override fun onResponse(call: Call<ParentAuthResponse>, response: Response<ParentAuthResponse>) {
        loading.value = false
        // A 2xx reply with an empty body is treated like a rejection and shows the credentials
        // message.
        if (response.isSuccessful && response.body() != null) {
            val body = response.body()!!
            userProfile.saveUserAuth(
                body.token,
                body.usuario?.id,
                body.usuario?.nombre,
                body.usuario?.email,
                body.usuario?.plan
            )
            FcmTokenRegistrar.register(context, body.token)
            onSuccess()
        } else {
            error.value = "Credenciales incorrectas"
        }
    }

    override fun onFailure(call: Call<ParentAuthResponse>, t: Throwable) {
        loading.value = false
        error.value = "Sin conexión"
    }
}
