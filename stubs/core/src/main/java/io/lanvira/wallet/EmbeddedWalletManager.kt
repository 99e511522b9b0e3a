// Stand-in for the missing core library (io.lanvira.wallet): runs the user's wallet calls through the
// SDK's wallet page bridge, connecting first and recovering a wallet the page does not hold.
package io.lanvira.wallet

import android.util.Log
import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.LanviraUser.Companion.ETHEREUM
import io.lanvira.auth.LanviraUser.Companion.SOLANA
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.wallet.ethereum.EthereumRpcRequest
import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.WebViewHandler

internal class EmbeddedWalletManager(
    private val manager: InternalAuthManager,
    private val webViewHandler: WebViewHandler,
    private val disableAutomaticMigration: Boolean,
) {
    private fun wallets(chainType: String) =
        manager.authenticatedOrDefault({ manager.userData(it.user.id).wallets }, { emptyList() })
            .filter { it.chainType == chainType }

    private fun <T> IFrameResponse<T>.valueOrThrow(): T = when (this) {
        is IFrameResponse.Success -> value
        is IFrameResponse.Error -> throw EmbeddedWalletException(message, type)
    }

    private inline fun <T> walletCall(block: (accessToken: String) -> T): Result<T> =
        try {
            Result.success(block(manager.accessToken()))
        } catch (e: EmbeddedWalletException) {
            Result.failure(e)
        } catch (e: AuthenticationException) {
            Result.failure(EmbeddedWalletException(e.message ?: "Authentication failed"))
        }

    /** The wallet the page reported, as the sign-in server now lists it. */
    private fun createdWallet(address: String): EmbeddedWalletDetails {
        manager.refreshUser()
        return (wallets(ETHEREUM) + wallets(SOLANA)).first { it.address == address }
    }

    suspend fun createEthereumWallet(allowAdditional: Boolean): Result<EmbeddedWalletDetails> = walletCall { token ->
        val root = wallets(ETHEREUM).firstOrNull()
        val address = when {
            root == null -> webViewHandler.createEthereumWallet(token, wallets(SOLANA).firstOrNull()?.address)
                .valueOrThrow().data.address
            !allowAdditional -> throw EmbeddedWalletException("The user already has an Ethereum wallet")
            else -> {
                // The page may not hold the wallet's entropy yet: connect (recovering it) first.
                connect(token, root)
                webViewHandler.createAdditionalWallet(
                    token,
                    ETHEREUM,
                    root.entropyWalletDetails.entropyId,
                    root.entropyWalletDetails.entropyIdVerifier,
                    wallets(ETHEREUM).maxOf { it.hdWalletIndex } + 1,
                ).valueOrThrow().data.address
            }
        }
        createdWallet(address)
    }

    suspend fun createSolanaWallet(): Result<EmbeddedWalletDetails> = walletCall { token ->
        if (wallets(SOLANA).isNotEmpty()) throw EmbeddedWalletException("The user already has a Solana wallet")
        val address = webViewHandler.createSolanaWallet(token, wallets(ETHEREUM).firstOrNull()?.address)
            .valueOrThrow().data.address
        createdWallet(address)
    }

    /** Connects the wallet in the page; a page that does not hold it recovers it first. */
    private suspend fun connect(token: String, wallet: EmbeddedWalletDetails) {
        val connected = webViewHandler.connectWallet(token, wallet)
        if (connected is IFrameResponse.Error && connected.type == WALLET_NOT_ON_DEVICE) {
            webViewHandler.recoverWallet(token, wallet).valueOrThrow()
            webViewHandler.connectWallet(token, wallet).valueOrThrow()
        } else {
            connected.valueOrThrow()
        }
    }

    suspend fun ethereumRequest(wallet: EmbeddedWalletDetails, request: EthereumRpcRequest): Result<String> = walletCall { token ->
        connect(token, wallet)
        webViewHandler.ethereumRpc(token, wallet, request).valueOrThrow().data.response.data
    }

    suspend fun solanaSignMessage(wallet: EmbeddedWalletDetails, message: ByteArray): Result<String> = walletCall { token ->
        connect(token, wallet)
        webViewHandler.solanaSignMessageRpc(token, wallet, message).getOrThrow().signature
    }

    suspend fun solanaSignTransaction(wallet: EmbeddedWalletDetails, transaction: ByteArray): Result<String> = walletCall { token ->
        connect(token, wallet)
        webViewHandler.solanaSignTransactionRpc(token, wallet, transaction).getOrThrow().signedTransaction
    }

    suspend fun signWithUserSigner(message: ByteArray): Result<String> = walletCall { token ->
        webViewHandler.signWithUserSigner(token, message).valueOrThrow().data.signature
    }

    /** Delegates the wallets that are not delegated yet, unless the app turned migration off. */
    suspend fun delegateWalletsIfNeeded() {
        if (disableAutomaticMigration) return
        val all = wallets(ETHEREUM) + wallets(SOLANA)
        val undelegated = all.filter { !it.delegated }
        val root = all.firstOrNull { it.hdWalletIndex == 0 } ?: return
        if (undelegated.isEmpty()) return
        walletCall { token ->
            webViewHandler.delegateWallets(token, root, undelegated).valueOrThrow()
            manager.refreshUser()
        }.onFailure { Log.i("LanviraWallets", "Delegating wallets failed: ${it.message}") }
    }

    private companion object {
        const val WALLET_NOT_ON_DEVICE = "wallet_not_on_device"
    }
}
