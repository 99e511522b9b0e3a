// Stand-in for the missing core library (io.lanvira.auth.oAuth): OAuth login with PKCE through the
// platform handler that the SDK hands in.
package io.lanvira.auth.oAuth

import android.net.Uri
import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

enum class OAuthProvider(val id: String) {
    Google("google"),
    Telegram("telegram"),
}

interface PKCEHelper {
    fun generateCodeVerifier(): String

    fun generateStateCode(): String

    fun deriveCodeChallenge(codeVerifier: String): String
}

interface OAuthHandler {
    fun launchAuthFlow(authUrl: String, provider: OAuthProvider)
}

/** Hands the outcome of the browser flow (the redirect URI, or a failure) to the waiting login. */
object OAuthDataManager {
    @Volatile
    private var pending: CompletableDeferred<Result<String>>? = null

    internal fun startFlow(): CompletableDeferred<Result<String>> =
        CompletableDeferred<Result<String>>().also { pending = it }

    fun handleCustomTabResult(result: Result<String>) {
        pending?.complete(result)
        pending = null
    }
}

class LoginWithOAuth internal constructor(
    private val manager: InternalAuthManager,
    private val authBaseUrl: String,
    private val clientId: String,
    private val pkceHelper: PKCEHelper,
    private val oAuthHandler: OAuthHandler,
) {
    suspend fun login(provider: OAuthProvider, appUrlScheme: String): Result<LanviraUser> {
        manager.awaitInitialized()
        val codeVerifier = pkceHelper.generateCodeVerifier()
        val state = pkceHelper.generateStateCode()
        val authUrl = Uri.parse("$authBaseUrl/oauth/authorize").buildUpon()
            .appendQueryParameter("provider", provider.id)
            .appendQueryParameter("client_id", clientId)
            .appendQueryParameter("redirect_uri", "$appUrlScheme://oauth")
            .appendQueryParameter("state", state)
            .appendQueryParameter("code_challenge", pkceHelper.deriveCodeChallenge(codeVerifier))
            .appendQueryParameter("code_challenge_method", "S256")
            .build().toString()
        val flow = OAuthDataManager.startFlow()
        return try {
            withContext(Dispatchers.Main) { oAuthHandler.launchAuthFlow(authUrl, provider) }
            val redirect = Uri.parse(flow.await().getOrThrow())
            if (redirect.getQueryParameter("lanvira_oauth_state") != state) {
                throw AuthenticationException("OAuth state does not match")
            }
            val code = redirect.getQueryParameter("lanvira_oauth_code")
                ?: throw AuthenticationException("OAuth redirect carries no code")
            Result.success(manager.startSession(manager.server { exchangeOAuthCode(code, codeVerifier) }))
        } catch (e: AuthenticationException) {
            Result.failure(e)
        }
    }
}
