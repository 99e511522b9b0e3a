// Stand-in for the missing core library (io.lanvira.auth): the signed-in user and its wallet calls.
package io.lanvira.auth

import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.server.ServerUser
import io.lanvira.wallet.EmbeddedWalletManager
import io.lanvira.wallet.ethereum.EmbeddedEthereumWallet
import io.lanvira.wallet.solana.EmbeddedSolanaWallet

class LanviraUser internal constructor(
    val id: String,
    private val manager: InternalAuthManager,
    private val wallets: EmbeddedWalletManager,
) {
    private val data: ServerUser
        get() = manager.userData(id)

    val mfaMethods: List<String>
        get() = data.mfaMethods

    val embeddedEthereumWallets: List<EmbeddedEthereumWallet>
        get() = data.wallets.filter { it.chainType == ETHEREUM }.map { EmbeddedEthereumWallet(it, wallets) }

    val embeddedSolanaWallets: List<EmbeddedSolanaWallet>
        get() = data.wallets.filter { it.chainType == SOLANA }.map { EmbeddedSolanaWallet(it, wallets) }

    /** The first Ethereum wallet, or with [allowAdditional] the next one from the same entropy. */
    suspend fun createEthereumWallet(allowAdditional: Boolean = false): Result<EmbeddedEthereumWallet> =
        wallets.createEthereumWallet(allowAdditional).map { EmbeddedEthereumWallet(it, wallets) }

    suspend fun createSolanaWallet(): Result<EmbeddedSolanaWallet> =
        wallets.createSolanaWallet().map { EmbeddedSolanaWallet(it, wallets) }

    suspend fun signWithUserSigner(message: ByteArray): Result<String> = wallets.signWithUserSigner(message)

    internal companion object {
        const val ETHEREUM = "ethereum"
        const val SOLANA = "solana"
    }
}
