// Stand-in (test side) for Google's sign-in service; see the class comment below.
package com.example.falalapp.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.net.Uri
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import java.util.Base64
import java.util.concurrent.Executor

/**
 * STAND-IN (test side only) for Google's sign-in service, which can't be had here. On Android 14+
 * androidx.credentials hands the request to the system credential service, which asks Google's
 * provider; under Robolectric that service never answers. This Robolectric shadow, applied to
 * every test in src/test/resources/robolectric.properties, answers a Google ID request in its
 * place with [account], as Google would once the user picks it: an ID token (an unsigned JWT
 * carrying email and name; nothing here checks Google's signature) and the profile photo. With no
 * account, or for any other kind of request, it answers "no credential", as on a device without
 * a Google account.
 */
@Implements(value = CredentialManager::class, minSdk = 34)
class GoogleSignInStandIn {
    class Account(val email: String, val name: String, val photoUrl: String?)

    companion object {
        @JvmStatic var account: Account? = null

        @Resetter @JvmStatic fun reset() { account = null }

        private fun b64(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())
    }

    @Implementation
    protected fun getCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>
    ) {
        val acc = account
        if (acc == null || request.credentialOptions.none { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }) {
            executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No hay cuentas de Google")) }
            return
        }
        val payload = JSONObject().put("iss", "https://accounts.google.com").put("sub", acc.email.hashCode().toString())
            .put("email", acc.email).put("name", acc.name)
        val idToken = b64("""{"alg":"none"}""") + "." + b64(payload.toString()) + ".stand-in"
        val cred = GoogleIdTokenCredential.Builder().setId(acc.email).setIdToken(idToken).setDisplayName(acc.name)
            .apply { acc.photoUrl?.let { setProfilePictureUri(Uri.parse(it)) } }.build()
        executor.execute { callback.onResult(GetCredentialResponse(Credential(cred.type, cred.data))) }
    }
}
