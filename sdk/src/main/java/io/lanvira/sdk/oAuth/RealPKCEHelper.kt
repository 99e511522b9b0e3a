/*
 * Produces the random verifier and state strings and the SHA-256 challenge for PKCE. Under PKCE
 * only the challenge goes in the authorization request, and the matching verifier is presented
 * later when the code is exchanged.
 */
package io.lanvira.sdk.oAuth

import io.lanvira.auth.oAuth.PKCEHelper
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * Android implementation of [PKCEHelper] that generates cryptographically secure
 * PKCE values for OAuth 2.0 authorization flows.
 */
internal class RealPKCEHelper : PKCEHelper {
    private companion object {
        /**
         * Length in bytes of the generated code verifier before Base64 encoding.
         * RFC 7636 allows 43-128 characters.
         */
        private const val CODE_VERIFIER_BYTE_LENGTH = 32 // Encodes to 43 characters
    }

    /**
     * Generates a random code verifier using cryptographically secure random number generation.
     *
     * Uses [SecureRandom] to generate truly unpredictable 32-byte values, then encodes
     * them using Base64 URL encoding as specified in RFC 7636.
     *
     * @return A URL-safe Base64-encoded string suitable for use as a PKCE code verifier
     */
    override fun generateCodeVerifier(): String {
        val randomBytes = ByteArray(CODE_VERIFIER_BYTE_LENGTH)
        // A fresh SecureRandom fills all 32 bytes, so each call returns an independent value,
        // including each state code.
        SecureRandom().nextBytes(randomBytes)
        // 32 bytes are 256 bits, and at 6 bits per character that gives 42.67, rounded up to 43
        // URL-safe characters once padding is dropped. That length lies within the allowed 43 to
        // 128 range.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes)
    }

    /**
     * Generates a CSRF state code using the same method as code verifiers.
     *
     * @return A unique, random string to use as a state parameter in OAuth flows
     */
    override fun generateStateCode(): String = generateCodeVerifier()

    /**
     * Derives the code challenge from the code verifier using SHA-256 hashing.
     *
     * Implementation:
     * 1. Computes SHA-256 hash of the input code verifier
     * 2. Encodes the hash using Base64 URL encoding
     * 3. Removes padding characters as per RFC 7636 requirements
     *
     * @param codeVerifier The previously generated code verifier string
     * @return The Base64 URL-encoded SHA-256 hash, ready for use in OAuth requests
     */
    override fun deriveCodeChallenge(codeVerifier: String): String {
        // The verifier is ASCII, so its default UTF-8 bytes are the same ASCII bytes PKCE hashes.
        // The 32-byte digest again encodes to 43 characters.
        val bytes = MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray())
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }
}
