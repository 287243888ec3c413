/*
 * Receives the Retrofit result of a registration call and updates the caller's loading and error
 * states. On a successful response with a body it saves the token and user data, registers for
 * push using that token, then calls onSuccess. Any other response or a network failure sets an
 * error message instead.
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

class RegisterResponseCallback(private val userProfile: UserProfile, private val context: Context, private val onSuccess: () -> Unit, private val loading: MutableState<Boolean>, private val error: MutableState<String>) : Callback<ParentAuthResponse> {
    override fun onResponse(call: Call<ParentAuthResponse>, response: Response<ParentAuthResponse>) {
        loading.value = false
        // A non-2xx status and a successful but empty body both end in the same error text.
        if (response.isSuccessful && response.body() != null) {
            val r = response.body()!!
            // usuario may be null, so every user field may be saved as null while the token is
            // still stored.
            userProfile.saveUserAuth(r.token, r.usuario?.id, r.usuario?.nombre, r.usuario?.email, r.usuario?.plan)
            FcmTokenRegistrar.register(context, r.token)
            onSuccess()
        } else error.value = "Error al registrar"
    }
    override fun onFailure(call: Call<ParentAuthResponse>, t: Throwable) {
        loading.value = false
        error.value = "Sin conexión"
    }
}
