// Stand-in for the missing core library (io.lanvira.auth.passkey): WebAuthn signup and login through
// the platform passkey handler that the SDK hands in.
package io.lanvira.auth.passkey

import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

interface PasskeyHandler {
    /** Takes the WebAuthn creation options JSON, returns the registration response JSON. */
    suspend fun createCredential(registrationOptions: String): Result<String>

    /** Takes the WebAuthn request options JSON, returns the authentication response JSON. */
    suspend fun getCredential(authenticationOptions: String): Result<String>
}

class LoginWithPasskey internal constructor(
    private val manager: InternalAuthManager,
    private val passkeyHandler: PasskeyHandler,
) {
    suspend fun signup(relyingParty: String): Result<LanviraUser> = runCatchingAuth {
        val challenge = manager.server { startPasskeyRegistration(relyingParty) }
        val options = buildJsonObject {
            put("challenge", challenge.challenge)
            putJsonObject("rp") {
                put("id", relyingParty)
                put("name", relyingParty)
            }
            putJsonObject("user") {
                put("id", Base64.getUrlEncoder().withoutPadding().encodeToString(challenge.userId.toByteArray()))
                put("name", "Lanvira user")
                put("displayName", "Lanvira user")
            }
            put("pubKeyCredParams", JsonArray(listOf(buildJsonObject { put("type", "public-key"); put("alg", -7) })))
            put("timeout", 60000)
            put("attestation", "none")
            putJsonObject("authenticatorSelection") {
                put("residentKey", "required")
                put("userVerification", "required")
            }
        }
        val response = passkeyHandler.createCredential(options.toString()).getOrThrow()
        manager.server { finishPasskeyRegistration(relyingParty, challenge.userId, response) }
    }

    suspend fun login(relyingParty: String): Result<LanviraUser> = runCatchingAuth {
        val options = buildJsonObject {
            put("challenge", manager.server { startPasskeyLogin(relyingParty) })
            put("rpId", relyingParty)
            put("timeout", 60000)
            put("userVerification", "required")
            put("allowCredentials", JsonArray(emptyList<JsonPrimitive>()))
        }
        val response = passkeyHandler.getCredential(options.toString()).getOrThrow()
        manager.server { finishPasskeyLogin(relyingParty, response) }
    }

    private suspend inline fun runCatchingAuth(block: () -> io.lanvira.auth.server.ServerSession): Result<LanviraUser> =
        try {
            manager.awaitInitialized()
            Result.success(manager.startSession(block()))
        } catch (e: AuthenticationException) {
            Result.failure(e)
        }
}
