/*
 * Wraps the handler's isMfaError test as a function value over wallet RPC responses, so it can be
 * passed wherever such a predicate is expected.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

internal class WalletRpcMfaErrorCheck(
    private val handler: RealWebViewHandler
): (IFrameResponse<out LanviraIFrameSuccessResponse.WalletRpcResponse<String>>) -> Boolean {

    override fun invoke(response: IFrameResponse<out LanviraIFrameSuccessResponse.WalletRpcResponse<String>>): Boolean {
        return handler.isMfaError(response)
    }
}
