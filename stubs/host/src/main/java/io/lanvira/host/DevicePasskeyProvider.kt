// Stand-in for the device's passkey provider: a Robolectric shadow of the platform CredentialManager
// (which androidx.credentials calls on API 34+, and which never answers under Robolectric). It answers
// WebAuthn create and get requests as a provider would, with EC P-256 keys it keeps in memory.
package io.lanvira.host

import android.content.Context
import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialRequest
import android.credentials.CreateCredentialResponse
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import java.nio.ByteBuffer
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = CredentialManager::class, minSdk = 34)
class DevicePasskeyProvider {
    private class Passkey(val id: String, val keys: KeyPair, val userHandle: String) {
        var counter = 0
    }

    @Implementation
    fun createCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<CreateCredentialResponse, CreateCredentialException>,
    ) {
        // The cancellationSignal argument is never read here, so cancelling a pending request has
        // no effect. The platform CredentialManager uses it to cancel the request. In this stub a
        // request is cancelled only by userCancelsNextRequest, and each flag is used up by one
        // call.
        val cancelled = cancelNext.getAndSet(false)
        thread {
            val answer = if (cancelled) null else runCatching { register(requestJson(request.credentialData), origin(context, request.origin)) }
            executor.execute {
                when {
                    answer == null -> callback.onError(CreateCredentialException(CreateCredentialException.TYPE_USER_CANCELED, "The user cancelled"))
                    answer.isSuccess -> callback.onResult(CreateCredentialResponse(bundle(REGISTRATION_RESPONSE, answer.getOrThrow())))
                    else -> callback.onError(CreateCredentialException(CreateCredentialException.TYPE_UNKNOWN, answer.exceptionOrNull()!!.message))
                }
            }
        }
    }

    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val cancelled = cancelNext.getAndSet(false)
        thread {
            val answer = if (cancelled) null else runCatching {
                // Only the first credential option is read, and its allowCredentials list is
                // ignored. The platform weighs every option in the request, and under WebAuthn a
                // provider offers only the credentials that list allows.
                authenticate(requestJson(request.credentialOptions.first().credentialRetrievalData), origin(context, request.origin))
            }
            executor.execute {
                val json = answer?.getOrNull()
                when {
                    answer == null -> callback.onError(GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "The user cancelled"))
                    json != null -> callback.onResult(GetCredentialResponse(Credential(TYPE_PUBLIC_KEY, bundle(AUTHENTICATION_RESPONSE, json))))
                    answer.isSuccess -> callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No passkey for this relying party"))
                    else -> callback.onError(GetCredentialException(GetCredentialException.TYPE_UNKNOWN, answer.exceptionOrNull()!!.message))
                }
            }
        }
    }

    companion object {
        private const val TYPE_PUBLIC_KEY = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL"
        private const val REQUEST_JSON = "androidx.credentials.BUNDLE_KEY_REQUEST_JSON"
        private const val REGISTRATION_RESPONSE = "androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON"
        private const val AUTHENTICATION_RESPONSE = "androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON"
        private val b64 = Base64.getUrlEncoder().withoutPadding()
        private val passkeys = ConcurrentHashMap<String, Passkey>()
        private val cancelNext = AtomicBoolean(false)

        /** Test hook: the user cancels the next passkey request (one request only). */
        @JvmStatic
        fun userCancelsNextRequest() = cancelNext.set(true)

        private fun requestJson(data: Bundle) = Json.parseToJsonElement(data.getString(REQUEST_JSON)!!).jsonObject

        /**
         * Without a request origin, this stub puts the package name after "android:apk-key-hash:".
         * Android puts the base64url SHA-256 hash of the app's signing certificate there.
         */
        private fun origin(context: Context, origin: String?) = origin ?: "android:apk-key-hash:${context.packageName}"

        private fun bundle(key: String, json: JsonObject) = Bundle().apply { putString(key, json.toString()) }

        private fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content

        private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

        private fun clientData(type: String, options: JsonObject, origin: String) =
            buildJsonObject { put("type", type); put("challenge", options.text("challenge")); put("origin", origin) }
                .toString().toByteArray()

        /**
         * The 37 bytes are the rpId SHA-256 hash, the flags 0x05 (user present, user verified) and
         * a big-endian sign counter. A real registration's authenticator data also carries
         * attested credential data, which this stub leaves out.
         */
        private fun authenticatorData(rpId: String, passkey: Passkey) =
            ByteBuffer.allocate(37).put(sha256(rpId.toByteArray())).put(0x05).putInt(++passkey.counter).array()

        private fun register(options: JsonObject, origin: String): JsonObject {
            val rpId = options.getValue("rp").jsonObject.text("id")
            val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            val passkey = Passkey(b64.encodeToString(ByteArray(16).also(SecureRandom()::nextBytes)), keys, options.getValue("user").jsonObject.text("id"))
            // Keyed by rpId, so a new registration replaces the earlier passkey for that relying
            // party, whereas a real provider keeps each credential.
            passkeys[rpId] = passkey
            return credential(passkey) {
                put("clientDataJSON", b64.encodeToString(clientData("webauthn.create", options, origin)))
                // Not a CBOR attestation object: the sign-in stand-in reads only publicKey.
                put("attestationObject", b64.encodeToString(synchronized(passkey) { authenticatorData(rpId, passkey) }))
                put("publicKey", b64.encodeToString(keys.public.encoded))
                put("publicKeyAlgorithm", -7)
                put("transports", JsonArray(listOf(JsonPrimitive("internal"))))
            }
        }

        private fun authenticate(options: JsonObject, origin: String): JsonObject? {
            val rpId = options.text("rpId")
            val passkey = passkeys[rpId] ?: return null
            val clientData = clientData("webauthn.get", options, origin)
            val authenticatorData = synchronized(passkey) { authenticatorData(rpId, passkey) }
            val signature = Signature.getInstance("SHA256withECDSA").run {
                initSign(passkey.keys.private)
                update(authenticatorData)
                update(sha256(clientData))
                sign()
            }
            return credential(passkey) {
                put("clientDataJSON", b64.encodeToString(clientData))
                put("authenticatorData", b64.encodeToString(authenticatorData))
                put("signature", b64.encodeToString(signature))
                put("userHandle", passkey.userHandle)
            }
        }

        private fun credential(passkey: Passkey, response: JsonObjectBuilder.() -> Unit) = buildJsonObject {
            put("id", passkey.id)
            put("rawId", passkey.id)
            put("type", "public-key")
            putJsonObject("response", response)
            put("authenticatorAttachment", "platform")
            putJsonObject("clientExtensionResults") {}
        }
    }
}
