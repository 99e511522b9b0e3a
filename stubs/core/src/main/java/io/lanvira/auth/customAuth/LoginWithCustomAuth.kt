// Stand-in for the missing core library (io.lanvira.auth.customAuth): exchanges the app's own access
// token for a session.
package io.lanvira.auth.customAuth

import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import kotlin.coroutines.cancellation.CancellationException

class LoginWithCustomAuth internal constructor(private val manager: InternalAuthManager) {
    /** Supplies the app's access token for the current user. */
    var tokenProvider: (suspend () -> String)? = null

    suspend fun loginWithCustomAccessToken(): Result<LanviraUser> {
        manager.awaitInitialized()
        val provider = tokenProvider
            ?: return Result.failure(AuthenticationException("No custom access token provider was set"))
        return try {
            val token = try {
                provider()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw AuthenticationException("The custom access token provider failed: ${e.message}")
            }
            Result.success(manager.startSession(manager.server { signInWithCustomToken(token) }))
        } catch (e: AuthenticationException) {
            Result.failure(e)
        }
    }
}
