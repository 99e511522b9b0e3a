/*
 * Decides whether a create-Ethereum-wallet response is an MFA error by handing it unchanged to
 * RealWebViewHandler.isMfaError on the handler given at construction.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

internal class CreateEthereumWalletMfaErrorPredicate(
    private val handler: RealWebViewHandler,
) : (IFrameResponse<LanviraIFrameSuccessResponse.CreateEthereumWalletResponse>) -> Boolean {
    override fun invoke(response: IFrameResponse<LanviraIFrameSuccessResponse.CreateEthereumWalletResponse>): Boolean = handler.isMfaError(response)
}
