/*
 * Runs Google sign-in through Credential Manager and then sends the resulting Google ID token to
 * the backend. The account picker is shown first. The ID token and the optional photo URL are read
 * from the returned credential. The backend call is then enqueued with a GoogleLoginCallback,
 * which finishes the flow asynchronously. Picker or parsing errors are written to the error state,
 * while coroutine cancellation is rethrown.
 */
package com.example.falalapp.ui.screen

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialException

import com.example.falalapp.UserProfile
import com.example.falalapp.network.ApiClient
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.CancellationException

// Función helper para login con Google
suspend fun googleLogin(
    manager: CredentialManager,
    context: Context,
    loading: MutableState<Boolean>,
    userProfile: UserProfile,
    onSuccess: () -> Unit,
    error: MutableState<String>
) {
    try {
        // Offering every Google account on the device rather than only previously authorized ones,
        // with auto-select off, makes the user choose an account explicitly.
        val googleIdOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
            .setAutoSelectEnabled(false)
            .build()

        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        val result = manager.getCredential(context, request)
        // If the credential data cannot be read as a Google ID token, the failure falls through to
        // the generic Exception branch below.
        val googleCred = GoogleIdTokenCredential.createFrom(result.credential.data)
        val idToken = googleCred.idToken
        // Extraer foto de perfil de Google
        val photoUrl = googleCred.profilePictureUri?.toString()

        // Loading is set only after the picker returns, so the spinner covers just the network
        // call, and the callback clears it.
        loading.value = true

        // Envía el ID Token de Google al backend
        ApiClient.get()
            .loginConGoogle(mapOf("idToken" to idToken))
            .enqueue(GoogleLoginCallback(userProfile, photoUrl, context, onSuccess, loading, error))

    } catch (e: GetCredentialException) {
        Log.e("GoogleLogin", "GetCredentialException: ${e.type} - ${e.message}", e)
        error.value = "Error Google: ${e.type} - ${e.message}"
    } catch (e: CancellationException) {
        // Leaving the screen cancels the picker; the cancellation goes on to the caller.
        throw e
    } catch (e: Exception) {
        Log.e("GoogleLogin", "Excepción en login Google: ${e.message}", e)
        error.value = "Error: ${e.message}"
    }
}
