// Stand-in for the missing core library (io.lanvira.wallet.solana): a Solana embedded wallet.
package io.lanvira.wallet.solana

import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.EmbeddedWalletManager

class EmbeddedSolanaWallet internal constructor(
    val details: EmbeddedWalletDetails,
    private val manager: EmbeddedWalletManager,
) {
    val address: String
        get() = details.address

    /** Returns the signature of [message]. */
    suspend fun signMessage(message: ByteArray): Result<String> = manager.solanaSignMessage(details, message)

    /** Returns the signed transaction. */
    suspend fun signTransaction(transaction: ByteArray): Result<String> = manager.solanaSignTransaction(details, transaction)
}
