// Stand-in for the missing sign-in server behind the core library: an in-process store of accounts,
// sessions, tokens, MFA codes, OAuth codes, passkeys and wallet recovery shares. The core, the wallet
// page stand-in and the OAuth provider stand-in call it directly; it keeps its state for the process.
package io.lanvira.auth.server

import io.lanvira.auth.AuthenticationException
import io.lanvira.wallet.EmbeddedWalletDetails
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

data class ServerUser(val id: String, val mfaMethods: List<String>, val wallets: List<EmbeddedWalletDetails>)

data class ServerSession(val accessToken: String, val refreshToken: String, val user: ServerUser)

data class PasskeyRegistrationChallenge(val challenge: String, val userId: String)

object SignInServer {
    private class Account(val id: String) {
        var mfaCode: String? = null
        val wallets = mutableListOf<EmbeddedWalletDetails>()
        val recoveryShares = mutableMapOf<String, String>()
    }

    private class OAuthGrant(val subject: String, val codeChallenge: String)

    private class Passkey(val rpId: String, val publicKey: ByteArray, val accountId: String)

    private val accounts = ConcurrentHashMap<String, Account>()
    private val accountIdBySubject = ConcurrentHashMap<String, String>()
    private val accessTokens = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val mfaTokens = ConcurrentHashMap<String, String>()
    private val oAuthGrants = ConcurrentHashMap<String, OAuthGrant>()
    private val passkeys = ConcurrentHashMap<String, Passkey>()
    private val challenges = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()
    private val base64Url = Base64.getUrlEncoder().withoutPadding()

    private fun newToken(): String = ByteArray(24).also(random::nextBytes).let(base64Url::encodeToString)

    private fun accountFor(subject: String): Account =
        accounts.getValue(accountIdBySubject.computeIfAbsent(subject) { newAccount().id })

    private fun newAccount(id: String = UUID.randomUUID().toString()): Account = Account(id).also { accounts[id] = it }

    private fun Account.toUser() = synchronized(this) { ServerUser(id, listOfNotNull(mfaCode?.let { "totp" }), wallets.toList()) }

    private fun startSession(account: Account): ServerSession {
        val session = ServerSession(newToken(), newToken(), account.toUser())
        accessTokens[session.accessToken] = account.id
        refreshTokens[session.refreshToken] = account.id
        return session
    }

    private fun accountOf(accessToken: String): Account =
        accessTokens[accessToken]?.let(accounts::get) ?: throw AuthenticationException("Invalid access token")

    /** The app's own auth server issued [token]; each token stands for the account of its subject. */
    fun signInWithCustomToken(token: String): ServerSession {
        if (token.isBlank()) throw AuthenticationException("Invalid custom access token")
        return startSession(accountFor("custom:$token"))
    }

    /** Trades a refresh token for a new session; the old refresh token is spent. */
    fun refresh(refreshToken: String): ServerSession {
        val accountId = refreshTokens.remove(refreshToken) ?: throw AuthenticationException("Session expired, please log in again")
        return startSession(accounts.getValue(accountId))
    }

    fun logout(refreshToken: String, accessToken: String) {
        refreshTokens.remove(refreshToken)
        accessTokens.remove(accessToken)
        mfaTokens.values.removeAll { it == accessToken }
    }

    fun user(accessToken: String): ServerUser = accountOf(accessToken).toUser()

    /** Enrolls the user in MFA; [code] is what the user's authenticator shows. */
    fun enrollMfa(userId: String, code: String) {
        val account = accounts[userId] ?: throw AuthenticationException("Unknown user")
        synchronized(account) { account.mfaCode = code }
    }

    fun verifyMfa(accessToken: String, code: String): String {
        val account = accountOf(accessToken)
        if (account.mfaCode == null || account.mfaCode != code) throw AuthenticationException("Invalid MFA code")
        return newToken().also { mfaTokens[it] = accessToken }
    }

    fun isValidMfaToken(accessToken: String, mfaToken: String): Boolean = mfaTokens[mfaToken] == accessToken

    /** The OAuth provider signed in [subject]; returns the redirect carrying a one-time code. */
    fun authorizeOAuth(provider: String, subject: String, redirectUri: String, state: String, codeChallenge: String): String {
        val code = newToken()
        oAuthGrants[code] = OAuthGrant("$provider:$subject", codeChallenge)
        return "$redirectUri?lanvira_oauth_code=$code&lanvira_oauth_state=$state"
    }

    fun exchangeOAuthCode(code: String, codeVerifier: String): ServerSession {
        val grant = oAuthGrants.remove(code) ?: throw AuthenticationException("Invalid OAuth code")
        val challenge = base64Url.encodeToString(MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray()))
        if (challenge != grant.codeChallenge) throw AuthenticationException("OAuth code verifier does not match the challenge")
        return startSession(accountFor(grant.subject))
    }

    fun startPasskeyRegistration(rpId: String): PasskeyRegistrationChallenge =
        PasskeyRegistrationChallenge(newChallenge(rpId), UUID.randomUUID().toString())

    fun startPasskeyLogin(rpId: String): String = newChallenge(rpId)

    private fun newChallenge(rpId: String): String = newToken().also { challenges[it] = rpId }

    /** Checks the authenticator's answer against the challenge and keeps its public key. */
    fun finishPasskeyRegistration(rpId: String, userId: String, responseJson: String): ServerSession {
        val (credential, response) = readCredential(rpId, responseJson, "webauthn.create")
        val publicKey = Base64.getUrlDecoder().decode(response.string("publicKey"))
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(publicKey))
        val account = newAccount(userId)
        passkeys[credential] = Passkey(rpId, publicKey, account.id)
        accountIdBySubject["passkey:$credential"] = account.id
        return startSession(account)
    }

    /** Verifies the assertion's signature with the stored public key of its credential. */
    fun finishPasskeyLogin(rpId: String, responseJson: String): ServerSession {
        val (credential, response) = readCredential(rpId, responseJson, "webauthn.get")
        val passkey = passkeys[credential]?.takeIf { it.rpId == rpId } ?: throw AuthenticationException("Unknown passkey")
        val decoder = Base64.getUrlDecoder()
        val authenticatorData = decoder.decode(response.string("authenticatorData"))
        val clientData = decoder.decode(response.string("clientDataJSON"))
        val rpIdHash = MessageDigest.getInstance("SHA-256").digest(rpId.toByteArray())
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(passkey.publicKey)))
            update(authenticatorData)
            update(MessageDigest.getInstance("SHA-256").digest(clientData))
        }
        if (!authenticatorData.copyOf(32).contentEquals(rpIdHash) || !verifier.verify(decoder.decode(response.string("signature")))) {
            throw AuthenticationException("Passkey signature is not valid")
        }
        return startSession(accounts.getValue(passkey.accountId))
    }

    private fun readCredential(rpId: String, responseJson: String, type: String): Pair<String, JsonObject> {
        val credential = Json.parseToJsonElement(responseJson).jsonObject
        val response = credential.getValue("response").jsonObject
        val clientData = Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(response.string("clientDataJSON")))).jsonObject
        val challenge = clientData.string("challenge")
        if (clientData.string("type") != type || challenges.remove(challenge) != rpId) {
            throw AuthenticationException("Passkey response does not answer this server's challenge")
        }
        return credential.string("id") to response
    }

    private fun JsonObject.string(key: String): String =
        this[key]?.jsonPrimitive?.content ?: throw AuthenticationException("Passkey response lacks $key")

    fun linkWallet(accessToken: String, wallet: EmbeddedWalletDetails) {
        val account = accountOf(accessToken)
        synchronized(account) { account.wallets += wallet }
    }

    fun markDelegated(accessToken: String, addresses: Collection<String>) {
        val account = accountOf(accessToken)
        synchronized(account) {
            account.wallets.replaceAll { if (it.address in addresses) it.copy(delegated = true) else it }
        }
    }

    fun storeRecoveryShare(accessToken: String, entropyId: String, share: String) {
        val account = accountOf(accessToken)
        synchronized(account) { account.recoveryShares[entropyId] = share }
    }

    fun recoveryShare(accessToken: String, entropyId: String): String? =
        accountOf(accessToken).let { synchronized(it) { it.recoveryShares[entropyId] } }
}
