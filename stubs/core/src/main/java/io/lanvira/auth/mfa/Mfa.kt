// Stand-in for the missing core library (io.lanvira.auth.mfa): prompts the app for an MFA code when the
// wallet page asks for one, verifies it with the sign-in server stand-in and retries with the token.
package io.lanvira.auth.mfa

import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.internal.InternalAuthManager
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Wallet page error types that call for an MFA prompt. */
val lanviraPromptForMfaErrorCodes: List<String> = listOf("mfa_required", "mfa_token_invalid")

/** [promptForMfaCode] asks the user for the code of their authenticator. */
class MfaConfig(val promptForMfaCode: suspend () -> String)

/** The app's MFA handle; MFA runs through [MfaConfig] when a wallet request needs it. */
class LanviraMfa internal constructor()

class MfaManager internal constructor(
    private val manager: InternalAuthManager,
    private val mfaConfig: MfaConfig?,
) {
    private val promptLock = Mutex()

    /**
     * Runs [action] with the MFA token verified earlier, if any. When [isMfaRequiredBlock] holds,
     * that token is no longer accepted and is dropped; when [isPromptRequiredBlock] holds, the user
     * is prompted, the code verified and [action] run again with the new token. A failed prompt
     * becomes [onMfaPromptError]'s result.
     */
    suspend fun <T> withMfaHandling(
        action: suspend (mfaToken: String?) -> T,
        isPromptRequiredBlock: (T) -> Boolean,
        isMfaRequiredBlock: (T) -> Boolean,
        onMfaPromptError: (Throwable) -> T,
    ): T {
        val usedToken = manager.mfaToken
        val result = action(usedToken)
        if (isMfaRequiredBlock(result)) manager.mfaToken = null
        if (!isPromptRequiredBlock(result)) return result
        // One prompt at a time: a request that waited here uses the token another one just earned.
        val token = promptLock.withLock {
            manager.mfaToken?.takeIf { it != usedToken } ?: try {
                val config = mfaConfig ?: throw AuthenticationException("MFA is required, but no MfaConfig was given")
                val code = config.promptForMfaCode()
                manager.server { verifyMfa(manager.accessToken(), code) }.also { manager.mfaToken = it }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return onMfaPromptError(e)
            }
        }
        return action(token)
    }
}
