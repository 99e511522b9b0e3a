// Stand-in for the missing core library (io.lanvira.auth): the auth object behind Lanvira.
package io.lanvira.auth

import io.lanvira.auth.customAuth.LoginWithCustomAuth
import io.lanvira.auth.email.LoginWithEmail
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.oAuth.LoginWithOAuth
import io.lanvira.auth.passkey.LoginWithPasskey
import io.lanvira.auth.siwe.LoginWithSiwe
import io.lanvira.auth.siws.LoginWithSiws
import io.lanvira.auth.sms.LoginWithSms
import kotlinx.coroutines.flow.StateFlow

class LanviraAuth internal constructor(
    private val manager: InternalAuthManager,
    val customAuth: LoginWithCustomAuth,
    val oAuth: LoginWithOAuth,
    val passkey: LoginWithPasskey,
) {
    val authStateUpdates: StateFlow<AuthState> = manager.authState
    val sms = LoginWithSms()
    val email = LoginWithEmail()
    val siwe = LoginWithSiwe()
    val siws = LoginWithSiws()

    fun isReady(): Boolean = manager.isReady

    fun getUser(): LanviraUser? = (authStateUpdates.value as? AuthState.Authenticated)?.user

    suspend fun awaitInitializationComplete() = manager.awaitInitialized()

    suspend fun getAuthState(): AuthState {
        manager.awaitInitialized()
        return authStateUpdates.value
    }

    suspend fun hasPersistedAuthCredentials(): Boolean = manager.hasPersistedCredentials()

    suspend fun onNetworkRestored() = manager.onNetworkRestored()

    suspend fun logout() = manager.logout()
}
