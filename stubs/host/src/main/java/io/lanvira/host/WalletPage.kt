// Stand-in for the hosted wallet page: answers the SDK's iframe messages as the page would, with keys it
// generates (JDK crypto), recovery shares kept by the sign-in server stand-in and MFA checks. Its state
// (wallets held, MFA tokens synced) lives as long as the WebView that loaded it.
package io.lanvira.host

import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.server.SignInServer
import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.EntropyWalletDetails
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** Test hooks of the wallet page stand-in; tests set them and call [reset] afterwards. */
object WalletPageHooks {
    /** Events the page never answers. */
    val unanswered: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Events the page answers with a reply that fits no response shape. */
    val garbled: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** "load" for each wallet page load, then each event a page received, in order. */
    val seen = ConcurrentLinkedQueue<String>()

    fun reset() {
        unanswered.clear()
        garbled.clear()
        seen.clear()
    }
}

class WalletPage(private val reply: (String) -> Unit) {
    private class PageError(val type: String, message: String) : Exception(message)

    private class Wallet(val chainType: String, val index: Int, val keys: KeyPair) {
        val address = addressOf(chainType, keys.public)
    }

    private class Group(val entropyId: String, val verifier: String) {
        val wallets = mutableListOf<Wallet>()
    }

    private val groups = mutableMapOf<String, Group>()
    private val mfaTokens = mutableMapOf<String, String>()

    init {
        WalletPageHooks.seen += "load"
    }

    /** Handles one request {"id","event","data"} and replies with the same id. */
    fun handle(message: String): Unit = synchronized(this) {
        val request = Json.parseToJsonElement(message).jsonObject
        val id = request.s("id")
        val event = request.s("event")
        WalletPageHooks.seen += event
        if (event in WalletPageHooks.unanswered) return
        if (event in WalletPageHooks.garbled) return reply("""{"id":"$id","data":7}""")
        val answer = try {
            val data = answer(event, request["data"] as? JsonObject)
            buildJsonObject { put("id", id); data?.let { put("data", it) } }.toString()
        } catch (e: Exception) {
            val type = (e as? PageError)?.type ?: "unexpected_error"
            buildJsonObject {
                put("id", id)
                put("event", event)
                putJsonObject("error") { put("type", type); put("message", e.message ?: type) }
            }.toString()
        }
        reply(answer)
    }

    private fun answer(event: String, d: JsonObject?): JsonElement? {
        if (event == "ready") return null
        val token = d!!.s("accessToken")
        val user = try {
            SignInServer.user(token)
        } catch (e: AuthenticationException) {
            throw PageError("invalid_access_token", e.message ?: "Invalid access token")
        }
        when (event) {
            "set-mfa" -> return null.also { mfaTokens[token] = d.s("mfaToken") }
            "clear-mfa" -> return null.also { mfaTokens.remove(token) }
        }
        if (user.mfaMethods.isNotEmpty()) {
            val mfaToken = mfaTokens[token] ?: throw PageError("mfa_required", "MFA verification is required")
            if (!SignInServer.isValidMfaToken(token, mfaToken)) throw PageError("mfa_token_invalid", "The MFA token is not valid")
        }
        return when (event) {
            "create" -> address(create(token, ETHEREUM, d.sOrNull("solanaAddress")))
            "create-solana" -> address(create(token, SOLANA, d.sOrNull("ethereumAddress")))
            "create-additional" -> address(add(token, held(d.s("entropyId")), newWallet(d.s("chainType"), d.i("hdWalletIndex"))))
            "connect" -> entropy(held(d.s("entropyId")))
            "recover" -> entropy(recover(token, d.s("entropyId"), d.s("entropyIdVerifier")))
            "rpc" -> rpc(held(d.s("entropyId")).wallets.single { it.chainType == d.s("chainType") && it.index == d.i("hdWalletIndex") }, d.o("request"))
            "user-signer-sign" -> json("signature" to hex(sign(userSigner(token, user.id), d.bytes("message"))))
            "delegate-wallets" -> null.also { SignInServer.markDelegated(token, d.getValue("walletsToDelegate").jsonArray.map { it.jsonObject.s("address") }) }
            else -> throw PageError("unsupported_event", "$event is not supported")
        }
    }

    /** A new wallet at index 0: in the group of [otherAddress] (the user's wallet of the other chain), else a new group. */
    private fun create(token: String, chainType: String, otherAddress: String?): Wallet {
        val wallet = newWallet(chainType, 0)
        val group = if (otherAddress == null) {
            Group(wallet.address, "$chainType-address-verifier").also { groups[it.entropyId] = it }
        } else {
            val entropy = SignInServer.user(token).wallets.firstOrNull { it.address == otherAddress }?.entropyWalletDetails
                ?: throw PageError("wallet_not_found", "No wallet $otherAddress")
            groups[entropy.entropyId] ?: recover(token, entropy.entropyId, entropy.entropyIdVerifier)
        }
        return add(token, group, wallet)
    }

    private fun add(token: String, group: Group, wallet: Wallet): Wallet {
        group.wallets += wallet
        val details = EntropyWalletDetails(group.entropyId, group.verifier)
        SignInServer.linkWallet(token, EmbeddedWalletDetails(wallet.address, wallet.chainType, wallet.index, details))
        SignInServer.storeRecoveryShare(token, group.entropyId, group.wallets.joinToString(";") {
            "${it.chainType},${it.index},${b64(it.keys.private.encoded)},${b64(it.keys.public.encoded)}"
        })
        return wallet
    }

    private fun held(entropyId: String) = groups[entropyId] ?: throw PageError("wallet_not_on_device", "The wallet is not on this device")

    private fun recover(token: String, entropyId: String, verifier: String): Group {
        val share = SignInServer.recoveryShare(token, entropyId) ?: throw PageError("wallet_not_found", "No recovery share for $entropyId")
        val group = Group(entropyId, verifier)
        share.split(";").forEach {
            val (chainType, index, private, public) = it.split(",")
            val keys = KeyFactory.getInstance(algorithm(chainType))
            val pair = KeyPair(keys.generatePublic(X509EncodedKeySpec(unb64(public))), keys.generatePrivate(PKCS8EncodedKeySpec(unb64(private))))
            group.wallets += Wallet(chainType, index.toInt(), pair)
        }
        return group.also { groups[entropyId] = it }
    }

    private fun rpc(wallet: Wallet, request: JsonObject): JsonElement {
        // A real signed Solana transaction puts the signature into the transaction's signature
        // slots. The signedTransaction here is only the hex of the 64-byte Ed25519 signature
        // followed by the given bytes.
        val (method, data) = when (request.s("type")) {
            "ethereum" -> {
                val method = request.s("method")
                val params = request.getValue("params").jsonArray.map { it.jsonPrimitive.content }
                // Ethereum's personal_sign (EIP-191) signs a Keccak-256 hash of the message with
                // its "\x19Ethereum Signed Message:\n" length prefix, and eth_signTypedData_v4
                // (EIP-712) signs a typed-data hash. This stub signs the raw bytes, or the
                // typed-data JSON text, with ECDSA over SHA-256, and returns a DER signature
                // rather than the 65-byte r, s, v form.
                val message = when (method) {
                    "personal_sign" -> params[0].let { if (it.startsWith("0x")) unhex(it.drop(2)) else it.toByteArray() }
                    "eth_signTypedData_v4" -> params[1].toByteArray()
                    else -> throw PageError("unsupported_method", "The method $method is not supported")
                }
                method to JsonPrimitive("0x" + hex(sign(wallet.keys.private, message)))
            }
            "solana_signMessage" ->
                "signMessage" to json("signature" to base58(sign(wallet.keys.private, request.o("params").bytes("message"))))
            "solana_signTransaction" -> request.o("params").bytes("transaction").let {
                "signTransaction" to json("signedTransaction" to hex(sign(wallet.keys.private, it) + it))
            }
            else -> throw PageError("unsupported_method", "The request ${request.s("type")} is not supported")
        }
        return buildJsonObject {
            put("address", wallet.address)
            putJsonObject("response") { put("method", method); put("data", data) }
        }
    }

    /** The user's signer key, kept as a server recovery share so that every page signs with the same key. */
    private fun userSigner(token: String, userId: String): PrivateKey {
        val shareId = "user-signer:$userId"
        val share = SignInServer.recoveryShare(token, shareId)
            ?: b64(newKeys(SOLANA).private.encoded).also { SignInServer.storeRecoveryShare(token, shareId, it) }
        return KeyFactory.getInstance("Ed25519").generatePrivate(PKCS8EncodedKeySpec(unb64(share)))
    }

    private fun address(wallet: Wallet) = json("address" to wallet.address)

    private fun entropy(group: Group) = json("entropyId" to group.entropyId)

    private companion object {
        const val ETHEREUM = "ethereum"
        const val SOLANA = "solana"
        const val BASE58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

        fun algorithm(chainType: String) = if (chainType == SOLANA) "Ed25519" else "EC"

        // Ethereum accounts use secp256k1 keys, but this stub makes P-256 (secp256r1) keys for
        // every chain other than Solana. Its Ethereum keys, addresses and signatures therefore
        // will not verify as Ethereum ones.
        fun newKeys(chainType: String): KeyPair = KeyPairGenerator.getInstance(algorithm(chainType)).apply {
            if (chainType != SOLANA) initialize(ECGenParameterSpec("secp256r1"))
        }.generateKeyPair()

        fun newWallet(chainType: String, index: Int): Wallet {
            while (true) Wallet(chainType, index, newKeys(chainType)).let { if ("error" !in it.address) return it }
        }

        /** Ethereum: 0x + the last 20 bytes of SHA-256 of the key; Solana: base58 of the raw 32-byte key. */
        fun addressOf(chainType: String, key: PublicKey): String = key.encoded.let {
            // The Solana branch matches Solana: base58 of the 32-byte Ed25519 public key, here
            // taken from the end of the X.509 encoding. Ethereum derives an address from the
            // Keccak-256 hash of the uncompressed public key, not from SHA-256 of the X.509
            // encoding as the next line does.
            if (chainType == SOLANA) base58(it.copyOfRange(it.size - 32, it.size))
            else "0x" + hex(MessageDigest.getInstance("SHA-256").digest(it).takeLast(20).toByteArray())
        }

        fun sign(key: PrivateKey, message: ByteArray): ByteArray =
            Signature.getInstance(if (key.algorithm == "EC") "SHA256withECDSA" else "Ed25519").run {
                initSign(key)
                update(message)
                sign()
            }

        fun base58(bytes: ByteArray): String {
            var n = BigInteger(1, bytes)
            val out = StringBuilder()
            while (n.signum() > 0) n.divideAndRemainder(BigInteger.valueOf(58)).let { out.append(BASE58[it[1].toInt()]); n = it[0] }
            repeat(bytes.takeWhile { it == 0.toByte() }.size) { out.append('1') }
            return out.reverse().toString()
        }

        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
        fun unhex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
        fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
        fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s)
        fun json(pair: Pair<String, String>) = buildJsonObject { put(pair.first, pair.second) }
        fun JsonObject.s(key: String) = getValue(key).jsonPrimitive.content
        fun JsonObject.sOrNull(key: String) = this[key]?.jsonPrimitive?.contentOrNull
        fun JsonObject.i(key: String) = getValue(key).jsonPrimitive.int
        fun JsonObject.o(key: String) = getValue(key).jsonObject
        fun JsonObject.bytes(key: String) = getValue(key).jsonArray.map { it.jsonPrimitive.int.toByte() }.toByteArray()
    }
}
