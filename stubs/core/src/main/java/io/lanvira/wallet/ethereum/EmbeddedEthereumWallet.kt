// Stand-in for the missing core library (io.lanvira.wallet.ethereum): an Ethereum embedded wallet.
package io.lanvira.wallet.ethereum

import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.EmbeddedWalletManager

class EmbeddedEthereumWallet internal constructor(
    val details: EmbeddedWalletDetails,
    private val manager: EmbeddedWalletManager,
) {
    val address: String
        get() = details.address

    /** Sends a JSON-RPC request (personal_sign, eth_signTypedData_v4, ...) to the wallet. */
    suspend fun request(request: EthereumRpcRequest): Result<String> = manager.ethereumRequest(details, request)
}
