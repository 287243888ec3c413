/*
 * Shows a login form whose email, password, loading and error values live in MutableState objects
 * passed in by the caller, so the caller keeps the state and this code only reads and writes it.
 * Pressing the button checks the two fields, and if both have text it marks loading, clears the
 * error and queues an asynchronous login call. EmailLoginCallback then receives the outcome, along
 * with the same states and onSuccess.
 */
package com.example.falalapp.ui.screen

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.falalapp.UserProfile
import com.example.falalapp.network.ApiClient

/**
 * Being an extension on AnimatedVisibilityScope, it can only be called inside an animated
 * visibility block.
 */
@Composable internal fun AnimatedVisibilityScope.LoginContent(userProfile: UserProfile, context: Context, onSuccess: () -> Unit, loginEmail: MutableState<String>, loginPassword: MutableState<String>, loading: MutableState<Boolean>, error: MutableState<String>) {
    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        FalalaTextField(loginEmail.value, { loginEmail.value = it }, "Correo electrónico", keyboard = KeyboardType.Email)
        Spacer(modifier = Modifier.height(12.dp))
        FalalaTextField(loginPassword.value, { loginPassword.value = it }, "Contraseña", keyboard = KeyboardType.Password, isPassword = true)
        Spacer(modifier = Modifier.height(20.dp))
        // The lambda passes the state holders, not their values, so the check reads whatever the
        // fields contain at click time.
        FalalaButton("Entrar", loading.value, { onLoginClick(loginEmail, loginPassword, error, loading, userProfile, context, onSuccess) })
    }
}

// Validates the form and sends the login request.
private fun onLoginClick(loginEmail: MutableState<String>, loginPassword: MutableState<String>, error: MutableState<String>, loading: MutableState<Boolean>, userProfile: UserProfile, context: Context, onSuccess: () -> Unit) {
    // isBlank rejects whitespace-only input too, so "  " in either field leads to the error below.
    if (!loginEmail.value.isBlank() && !loginPassword.value.isBlank()) {
        loading.value = true
        // Clearing first keeps an earlier message from showing while the new request is pending.
        error.value = ""
        ApiClient.get()
            .loginUsuario(mapOf("email" to loginEmail.value, "password" to loginPassword.value))
            .enqueue(EmailLoginCallback(userProfile, context, onSuccess, loading, error))
        // Returning here keeps the missing-fields message for the failed-validation path only.
        return
    }
    error.value = "Completa todos los campos"
}
