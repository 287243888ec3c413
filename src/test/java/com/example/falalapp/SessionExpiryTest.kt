/*
 * Checks when a 401 ends the stored session: only when the refused token is the stored one and its
 * own exp has passed. The test backend issues tokens with an exp in epoch seconds. misTarjetas
 * makes one authenticated request and returns its status code.
 */
package com.example.falalapp

import androidx.test.core.app.ApplicationProvider
import com.example.falalapp.network.ApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionExpiryTest {
    private val server = TestBackend.server
    private val user = UserProfile(ApplicationProvider.getApplicationContext())
    /**
     * Epoch seconds, the unit the token exp uses.
     */
    private val now = System.currentTimeMillis() / 1000

    private fun misTarjetas(token: String) = ApiClient.get().getMisTarjetas("Bearer $token").execute().code()

    @Test
    fun expiredStoredTokenWipesTheSession() {
        val vencido = server.issueToken("u1", now - 60)
        user.saveUserAuth(vencido, "u1", "Ana", "ana@falala.test", "free")
        assertEquals(401, misTarjetas(vencido))
        assertFalse(user.isLoggedIn())
    }

    @Test
    fun a401ForAnotherOrUnexpiredTokenKeepsTheSession() {
        val vigente = server.issueToken("u1", now + 3600)
        user.saveUserAuth(vigente, "u1", "Ana", "ana@falala.test", "free")
        // The refused token is a different, expired one, so the stored valid session is kept.
        assertEquals(401, misTarjetas(server.issueToken("u1", now - 60)))
        assertTrue(user.isLoggedIn())
        // same token as stored, refused (bad signature) while its exp has not passed
        val falsificado = vigente.substringBeforeLast('.') + ".firma"
        user.saveUserAuth(falsificado, "u1", "Ana", "ana@falala.test", "free")
        assertEquals(401, misTarjetas(falsificado))
        assertTrue(user.isLoggedIn())
    }
}
