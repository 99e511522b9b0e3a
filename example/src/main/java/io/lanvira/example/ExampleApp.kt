/*
 * Runs one scripted pass through the SDK's public API and reports each step through the print
 * callback. start must run first, because it assigns the lanvira field that run reads. run then
 * logs in with the custom token, creates one Ethereum and one Solana wallet, signs a fixed message
 * with each, and logs out.
 */
package io.lanvira.example

import android.content.Context
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.sdk.Lanvira
import io.lanvira.sdk.LanviraConfig
import io.lanvira.sdk.LoginWithCustomAuthConfig
import io.lanvira.wallet.ethereum.EthereumRpcRequest

/** A small app written against the SDK's public API only; it prints each step's result. */
class ExampleApp(private val context: Context, private val print: (String) -> Unit) {
    /**
     * lateinit, so any call to run before start throws UninitializedPropertyAccessException.
     */
    private lateinit var lanvira: Lanvira

    /** Lanvira.init builds its web view, so the app calls it on the main thread. */
    fun start() {
        lanvira = Lanvira.init(
            context,
            LanviraConfig(
                appId = "example-app",
                appClientId = "example-client",
                logLevel = LanviraLogLevel.NONE,
                // The app's own sign-in hands the SDK its access token.
                customAuthConfig = LoginWithCustomAuthConfig { "example-app-session-of-ada" },
            ),
        )
    }

    suspend fun run() {
        print("auth state at start: ${lanvira.getAuthState()}")
        // getOrThrow turns any failed step into an exception, so the rest of run is skipped.
        val user = lanvira.customAuth.loginWithCustomAccessToken().getOrThrow()
        print("logged in as user ${user.id}")
        print("auth state: ${lanvira.getAuthState()::class.simpleName}, user: ${lanvira.getUser()?.id}")

        val ethereum = user.createEthereumWallet().getOrThrow()
        print("created Ethereum wallet ${ethereum.address}")
        val solana = user.createSolanaWallet().getOrThrow()
        print("created Solana wallet ${solana.address}")

        val message = "Hello from the example app"
        // Each byte becomes two lowercase hex digits, so "Hi" gives "0x4869", the hex form that
        // personal_sign takes here as its first parameter.
        val hexMessage = "0x" + message.toByteArray().joinToString("") { "%02x".format(it) }
        val ethereumSignature = ethereum.request(EthereumRpcRequest("personal_sign", listOf(hexMessage, ethereum.address))).getOrThrow()
        print("Ethereum personal_sign of \"$message\": $ethereumSignature")
        val solanaSignature = solana.signMessage(message.toByteArray()).getOrThrow()
        print("Solana signMessage of \"$message\": $solanaSignature")

        lanvira.logout()
        print("logged out; auth state: ${lanvira.getAuthState()}, stored session: ${lanvira.hasPersistedAuthCredentials()}")
    }
}
