package io.lanvira.sdk

import io.lanvira.auth.LanviraUser
import io.lanvira.wallet.EmbeddedWalletException
import io.lanvira.wallet.ethereum.EmbeddedEthereumWallet
import io.lanvira.wallet.ethereum.EthereumRpcRequest
import java.util.UUID

/** A new Lanvira for [appId] whose custom-auth provider hands out [token]. */
fun initWithToken(appId: String, token: String, config: (LanviraConfig) -> LanviraConfig = { it }): Lanvira =
    initLanvira(appId) { config(it.copy(customAuthConfig = LoginWithCustomAuthConfig { token })) }

/** Logs a new custom-auth user in; a second init of [appId] restores the session. */
fun login(appId: String = newAppId(), config: (LanviraConfig) -> LanviraConfig = { it }): Pair<Lanvira, LanviraUser> {
    val lanvira = initWithToken(appId, "token-" + UUID.randomUUID(), config)
    return lanvira to runSdk { lanvira.customAuth.loginWithCustomAccessToken() }.getOrThrow()
}

fun restoredUser(lanvira: Lanvira): LanviraUser = runSdk { lanvira.getUser() }!!

fun LanviraUser.newEthereumWallet(): EmbeddedEthereumWallet = runSdk { createEthereumWallet() }.getOrThrow()

fun EmbeddedEthereumWallet.personalSign(message: String = "0x68656c6c6f"): Result<String> =
    runSdk { request(EthereumRpcRequest("personal_sign", listOf(message, address))) }

val Result<*>.errorType: String?
    get() = (exceptionOrNull() as EmbeddedWalletException).type
