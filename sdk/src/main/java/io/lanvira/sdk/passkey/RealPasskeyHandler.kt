/*
 * Bridges JSON WebAuthn requests to Android Credential Manager and returns the JSON responses
 * wrapped in Result. Both flows build a native request from the JSON, run the Credential Manager
 * call on the main dispatcher, cast the response to its public-key type and return that type's
 * JSON. Coroutine cancellation is rethrown; any other throwable, including a failed cast, becomes
 * an AuthenticationException whose message depends on its type. Both flows share one
 * CredentialManager, created on first use.
 */
package io.lanvira.sdk.passkey

import android.content.Context
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialInterruptedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialInterruptedException
import androidx.credentials.exceptions.NoCredentialException
import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.passkey.PasskeyHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

/**
 * Real passkey handler implementation using Android Credential Manager.
 * 
 * This implementation uses the Android Credential Manager API for both WebAuthn registration
 * and authentication flows. It accepts JSON request strings, converts
 * them to native Android Credential Manager types, and returns JSON response strings back.
 * 
 * It delegates type conversion to the Android Credential Manager API.
 */
internal class RealPasskeyHandler(private val context: Context) : PasskeyHandler {
    /**
     * Built from the constructor's context on the first call to either flow, not when the handler
     * is constructed.
     */
    private val credentialManager: CredentialManager by lazy {
        CredentialManager.create(context)
    }

    override suspend fun createCredential(registrationOptions: String): Result<String> {
        return try {
            // Convert JSON string to CreatePublicKeyCredentialRequest
            val createRequest = CreatePublicKeyCredentialRequest(
                requestJson = registrationOptions,
            )

            // The Credential Manager call runs on the main dispatcher; once withContext returns,
            // the rest of the method resumes on the caller's dispatcher.
            val result = withContext(Dispatchers.Main) {
                credentialManager.createCredential(
                    context,
                    createRequest,
                )
            }

            // Handle the response and extract JSON string
            val publicKeyResponse = result as CreatePublicKeyCredentialResponse
            // If the response is not a CreatePublicKeyCredentialResponse, the cast throws
            // ClassCastException, which the Throwable branch turns into a failure using that
            // exception's message.
            Result.success(publicKeyResponse.registrationResponseJson)
        } catch (e: CancellationException) {
            // This catch must come before the Throwable catch so coroutine cancellation propagates
            // instead of becoming a failure Result.
            throw e
        } catch (e: Throwable) {
            // Only the registration path prints the stack trace before mapping the error.
            e.printStackTrace()
            Result.failure(toAuthenticationException(e))
        }
    }

    override suspend fun getCredential(authenticationOptions: String): Result<String> {
        return try {
           val option = GetPublicKeyCredentialOption(requestJson = authenticationOptions)

            // The request carries a single option, so only public-key credentials are asked for.
            val getCredentialRequest = GetCredentialRequest(listOf(option))

            val result = withContext(Dispatchers.Main) {
                credentialManager.getCredential(context, getCredentialRequest)
            }

            // Handle the response and extract JSON string
            val credentialResponse = result.credential as PublicKeyCredential
            // If the returned credential is not a PublicKeyCredential, the cast fails and the call
            // returns a failure.
            Result.success(credentialResponse.authenticationResponseJson)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(toAuthenticationException(e))
        }
    }

    /**
     * Branch order matters because NoCredentialException is a GetCredentialException subclass.
     * Interrupted exceptions share the cancellation message. For example, a GetCredentialException
     * with a null message yields "Failed to get passkey: Unknown retrieval error".
     */
    private fun toAuthenticationException(e: Throwable) =
        AuthenticationException(
            when (e) {
                is CreateCredentialCancellationException -> "User cancelled passkey operation"
                is CreateCredentialInterruptedException -> "User cancelled passkey operation"
                is GetCredentialCancellationException -> "User cancelled passkey operation"
                is GetCredentialInterruptedException -> "User cancelled passkey operation"
                is NoCredentialException -> "No passkey credentials found for this relying party"
                is CreateCredentialException -> "Passkey creation failed: ${e.message ?: "Unknown creation error"}"
                is GetCredentialException -> "Failed to get passkey: ${e.message ?: "Unknown retrieval error"}"
                else -> e.message ?: "Unknown passkey error"
            }
        )
}
