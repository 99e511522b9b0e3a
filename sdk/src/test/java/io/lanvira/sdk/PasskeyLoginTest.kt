package io.lanvira.sdk

import io.lanvira.auth.AuthState
import io.lanvira.host.DevicePasskeyProvider
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PasskeyLoginTest {
    private fun newRelyingParty() = "rp-${UUID.randomUUID()}.example"

    @Test
    fun signupThenLoginAfterLogoutIsTheSameUser() {
        val relyingParty = newRelyingParty()
        val lanvira = initLanvira()
        val signedUp = runSdk { lanvira.passkey.signup(relyingParty) }.getOrThrow()
        runSdk { lanvira.logout() }
        val loggedIn = runSdk { lanvira.passkey.login(relyingParty) }.getOrThrow()
        assertEquals(signedUp.id, loggedIn.id)
        assertEquals(AuthState.Authenticated(loggedIn), runSdk { lanvira.getAuthState() })
    }

    @Test
    fun cancelledAndMissingPasskeysKeepTheirMessages() {
        val lanvira = initLanvira()
        DevicePasskeyProvider.userCancelsNextRequest()
        assertEquals("User cancelled passkey operation", runSdk { lanvira.passkey.signup(newRelyingParty()) }.exceptionOrNull()?.message)
        DevicePasskeyProvider.userCancelsNextRequest()
        assertEquals("User cancelled passkey operation", runSdk { lanvira.passkey.login(newRelyingParty()) }.exceptionOrNull()?.message)
        assertEquals(
            "No passkey credentials found for this relying party",
            runSdk { lanvira.passkey.login(newRelyingParty()) }.exceptionOrNull()?.message,
        )
        assertEquals(AuthState.Unauthenticated, runSdk { lanvira.getAuthState() })
    }
}
