// Stand-in for the missing core library (io.lanvira.auth.internal): keeps the session, persists its
// refresh token in the app's SharedPreferences, restores it at start and talks to the sign-in server
// stand-in, refusing to while the device is confirmed disconnected.
package io.lanvira.auth.internal

import android.content.Context
import android.util.Log
import io.lanvira.auth.AuthState
import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.server.ServerSession
import io.lanvira.auth.server.ServerUser
import io.lanvira.auth.server.SignInServer
import io.lanvira.network.NetworkStateManager
import io.lanvira.network.isConfirmedDisconnected
import io.lanvira.wallet.EmbeddedWalletManager
import io.lanvira.wallet.webview.ClearMfaRequestData
import io.lanvira.wallet.webview.WebViewHandler
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

data class AuthSession(val user: LanviraUser, val accessToken: String, val refreshToken: String)

class InternalAuthManager internal constructor(
    context: Context,
    appId: String,
    private val networkStateManager: NetworkStateManager,
    private val webViewHandler: WebViewHandler,
    disableAutomaticMigration: Boolean,
) {
    private val prefs = context.getSharedPreferences("io.lanvira.auth.$appId", Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val initialized = CompletableDeferred<Unit>()
    private val restoreLock = Mutex()
    private var restoreFailedOffline = false
    private var userData: ServerUser? = null
    internal val wallets = EmbeddedWalletManager(this, webViewHandler, disableAutomaticMigration)
    internal val authState = MutableStateFlow<AuthState>(AuthState.NotReady)

    @Volatile
    private var session: AuthSession? = null

    /** The MFA token that the user's last verified code earned; null until then. */
    @Volatile
    internal var mfaToken: String? = null

    init {
        // Started on the main looper, so it runs after Lanvira.init (which runs there) has handed
        // the SDK's handlers their managers.
        scope.launch(Dispatchers.Main) {
            restoreLock.withLock { restore() }
            initialized.complete(Unit)
        }
        scope.launch { networkStateManager.observeNetworkRestored().collect { onNetworkRestored() } }
    }

    fun <T> authenticatedOrDefault(onAuthenticated: (AuthSession) -> T, default: () -> T): T {
        val current = session
        return if (current != null) onAuthenticated(current) else default()
    }

    internal val isReady: Boolean
        get() = initialized.isCompleted

    /** Logins wait for this too, so a restore never runs after them. */
    internal suspend fun awaitInitialized() = initialized.await()

    internal fun hasPersistedCredentials(): Boolean = prefs.contains(KEY_REFRESH_TOKEN)

    internal fun accessToken(): String = session?.accessToken ?: throw AuthenticationException("User is not logged in")

    internal fun userData(id: String): ServerUser = userData?.takeIf { it.id == id } ?: ServerUser(id, emptyList(), emptyList())

    /** Runs a call to the sign-in server, which can't be reached while the device is offline. */
    internal fun <T> server(call: SignInServer.() -> T): T {
        if (networkStateManager.current.isConfirmedDisconnected) {
            throw AuthenticationException("The device is not connected to the internet.")
        }
        return SignInServer.call()
    }

    internal fun refreshUser() {
        userData = server { user(accessToken()) }
    }

    internal fun startSession(serverSession: ServerSession): LanviraUser {
        val user = LanviraUser(serverSession.user.id, this, wallets)
        userData = serverSession.user
        session = AuthSession(user, serverSession.accessToken, serverSession.refreshToken)
        prefs.edit().putString(KEY_REFRESH_TOKEN, serverSession.refreshToken).apply()
        authState.value = AuthState.Authenticated(user)
        scope.launch { wallets.delegateWalletsIfNeeded() }
        return user
    }

    private fun restore() {
        val refreshToken = prefs.getString(KEY_REFRESH_TOKEN, null)
        if (refreshToken == null) {
            authState.value = AuthState.Unauthenticated
            return
        }
        restoreFailedOffline = false
        try {
            startSession(server { refresh(refreshToken) })
        } catch (e: AuthenticationException) {
            Log.i(TAG, "Restoring the session failed: ${e.message}")
            restoreFailedOffline = networkStateManager.current.isConfirmedDisconnected
            if (!restoreFailedOffline) prefs.edit().remove(KEY_REFRESH_TOKEN).apply()
            authState.value = AuthState.Unauthenticated
        }
    }

    /** Retries what failed while the device was confirmed disconnected. */
    internal suspend fun onNetworkRestored() {
        initialized.await()
        restoreLock.withLock { if (restoreFailedOffline && session == null) restore() }
    }

    internal suspend fun logout() {
        val current = session ?: return clearSession()
        webViewHandler.clearMfa(ClearMfaRequestData(current.accessToken))
        try {
            server { logout(current.refreshToken, current.accessToken) }
        } catch (e: AuthenticationException) {
            Log.i(TAG, "Ending the session on the server failed: ${e.message}")
        }
        clearSession()
    }

    private fun clearSession() {
        session = null
        userData = null
        mfaToken = null
        restoreFailedOffline = false
        prefs.edit().remove(KEY_REFRESH_TOKEN).apply()
        authState.value = AuthState.Unauthenticated
    }

    private companion object {
        const val TAG = "LanviraAuth"
        const val KEY_REFRESH_TOKEN = "refresh_token"
    }
}
