/*
 * Decides whether a connect-wallet response is an MFA error by handing it unchanged to
 * RealWebViewHandler.isMfaError on the handler given at construction.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

internal class ConnectWalletMfaErrorPredicate(
    private val handler: RealWebViewHandler,
) : (IFrameResponse<LanviraIFrameSuccessResponse.ConnectWalletResponse>) -> Boolean {
    override fun invoke(response: IFrameResponse<LanviraIFrameSuccessResponse.ConnectWalletResponse>): Boolean {
        return handler.isMfaError(response)
    }
}
