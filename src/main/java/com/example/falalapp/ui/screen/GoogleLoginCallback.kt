/*
 * Completes Google login once the backend answers. A successful response with a body saves the
 * token and user fields, stores the Google photo URL if one was captured, registers the push token
 * and calls onSuccess. Non-success responses show the HTTP code and error body text, and transport
 * failures show the throwable's message. Loading is cleared first on every path.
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

class GoogleLoginCallback(
    private val userProfile: UserProfile,
    private val photoUrl: String?,
    private val context: Context,
    private val onSuccess: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>
) : Callback<ParentAuthResponse> {

    override fun onResponse(call: Call<ParentAuthResponse>, response: Response<ParentAuthResponse>) {
        loading.value = false
        if (response.isSuccessful && response.body() != null) {
            val body = response.body()!!
            userProfile.saveUserAuth(
                body.token,
                body.usuario?.id,
                body.usuario?.nombre,
                body.usuario?.email,
                body.usuario?.plan
            )
            // The photo comes from the Google credential rather than the backend reply, so it is
            // passed in, and a null URL skips saving a photo.
            if (photoUrl != null) userProfile.saveUserPhoto(photoUrl)
            FcmTokenRegistrar.register(context, body.token)
            onSuccess()
        } else {
            error.value = "Error backend (${response.code()}): ${response.errorBody()?.string()}"
        }
    }

    override fun onFailure(call: Call<ParentAuthResponse>, t: Throwable) {
        loading.value = false
        error.value = "Sin conexión: ${t.message}"
    }
}
