/*
 * Tells whether a Solana sign-message RPC response is an MFA error by handing it to
 * RealWebViewHandler.isMfaError on the handler it was constructed with, for every call.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import io.lanvira.wallet.webview.SolanaSignMessageResponseData

internal class SolanaSignMessageMfaErrorPredicate(
    private val handler: RealWebViewHandler,
) : (IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignMessageResponseData>>) -> Boolean {
    override fun invoke(response: IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignMessageResponseData>>): Boolean =
        handler.isMfaError(response)
}
