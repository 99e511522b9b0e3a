/*
 * Tells whether a Solana sign-transaction RPC response is an MFA error by handing it to
 * RealWebViewHandler.isMfaError on the handler it was constructed with, for every call.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import io.lanvira.wallet.webview.SolanaSignTransactionResponseData

internal class SolanaSignTransactionMfaErrorPredicate(
    private val handler: RealWebViewHandler,
) : (IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignTransactionResponseData>>) -> Boolean {
    override fun invoke(response: IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignTransactionResponseData>>): Boolean = handler.isMfaError(response)
}
