/*
 * Declares the SDK's public entry point. A companion factory builds an instance from an Android
 * Context and a LanviraConfig. That instance exposes one handle per login method plus MFA, a
 * StateFlow of auth state, and suspending calls for reading the user and logging out. The
 * deprecated isReady, awaitReady and user members are superseded by the suspending getAuthState
 * and getUser.
 */
package io.lanvira.sdk

import android.content.Context
import io.lanvira.auth.AuthState
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.customAuth.LoginWithCustomAuth
import io.lanvira.auth.email.LoginWithEmail
import io.lanvira.auth.mfa.LanviraMfa
import io.lanvira.auth.oAuth.LoginWithOAuth
import io.lanvira.auth.passkey.LoginWithPasskey
import io.lanvira.auth.siwe.LoginWithSiwe
import io.lanvira.auth.siws.LoginWithSiws
import io.lanvira.auth.sms.LoginWithSms
import io.lanvira.network.NetworkStateManager
import kotlinx.coroutines.flow.StateFlow

interface Lanvira {
    companion object {
        /**
         * Every call builds a new LanviraImpl; nothing here caches or reuses an earlier instance.
         */
        fun init(context: Context, config: LanviraConfig): Lanvira {
            return LanviraImpl(context = context, config = config)
        }
    }

    @Deprecated("Calling \"suspend fun getAuthState(): AuthState\" will handle awaiting ready under the hood.")
    val isReady: Boolean
    val networkStateManager: NetworkStateManager

    /**
     * The result is a nullable Boolean, so callers must handle null as well as true and false.
     */
    suspend fun hasPersistedAuthCredentials(): Boolean?

    suspend fun onNetworkRestored()

    @Deprecated("Calling \"suspend fun getAuthState(): AuthState\" will handle awaiting ready under the hood.", ReplaceWith("getAuthState()"))
    suspend fun awaitReady()

    @Deprecated("Calling \"suspend fun getUser(): LanviraUser?\" will handle awaiting ready under the hood.", ReplaceWith("getUser()"))
    val user: LanviraUser?

    val authState: StateFlow<AuthState>

    val sms: LoginWithSms

    val email: LoginWithEmail

    val customAuth: LoginWithCustomAuth

    val siwe: LoginWithSiwe

    val siws: LoginWithSiws

    val oAuth: LoginWithOAuth

    val passkey: LoginWithPasskey

    val mfa: LanviraMfa

    suspend fun getAuthState(): AuthState

    suspend fun getUser(): LanviraUser?

    suspend fun logout()
}
