// Stand-in for the missing core library (io.lanvira.wallet.webview): the wallet page bridge that the
// SDK implements (RealWebViewHandler) and the core calls.
package io.lanvira.wallet.webview

import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.ethereum.EthereumRpcRequest
import io.lanvira.wallet.solana.SolanaSignMessageResponse
import io.lanvira.wallet.solana.SolanaSignTransactionResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse as R

interface WebViewHandler {
    suspend fun createEthereumWallet(accessToken: String, existingSolanaWalletAddress: String?): IFrameResponse<R.CreateEthereumWalletResponse>

    suspend fun createAdditionalWallet(
        accessToken: String,
        chainType: String,
        entropyId: String,
        entropyIdVerifier: String,
        hdWalletIndex: Int,
    ): IFrameResponse<R.CreateAdditionalWalletResponse>

    suspend fun createSolanaWallet(accessToken: String, existingEthereumWalletAddress: String?): IFrameResponse<R.CreateSolanaWalletResponse>

    suspend fun connectWallet(accessToken: String, embeddedWalletDetails: EmbeddedWalletDetails): IFrameResponse<R.ConnectWalletResponse>

    suspend fun recoverWallet(accessToken: String, embeddedWalletDetails: EmbeddedWalletDetails): IFrameResponse<R.RecoverWalletResponse>

    suspend fun ethereumRpc(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails,
        request: EthereumRpcRequest,
    ): IFrameResponse<R.WalletRpcResponse<String>>

    suspend fun solanaSignMessageRpc(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails,
        message: ByteArray,
    ): Result<SolanaSignMessageResponse>

    suspend fun solanaSignTransactionRpc(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails,
        transaction: ByteArray,
    ): Result<SolanaSignTransactionResponse>

    suspend fun signWithUserSigner(accessToken: String, message: ByteArray): IFrameResponse<R.UserSignerSignResponse>

    suspend fun setMfaToken(data: MfaSetTokenRequestData): IFrameResponse<R.SetMfaTokenResponse>

    suspend fun clearMfa(data: ClearMfaRequestData): IFrameResponse<R.ClearMfaResponse>

    suspend fun delegateWallets(
        accessToken: String,
        rootWalletDetails: EmbeddedWalletDetails,
        delegatedWalletsDetails: List<EmbeddedWalletDetails>,
    ): IFrameResponse<R.DelegateWalletsResponse>
}
