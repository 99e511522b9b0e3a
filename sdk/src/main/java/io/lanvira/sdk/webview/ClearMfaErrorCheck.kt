/*
 * Wraps the handler's isMfaError test as a function value over clear-MFA responses, so it can be
 * passed anywhere such a predicate is expected.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

internal class ClearMfaErrorCheck(
    private val handler: RealWebViewHandler
): (IFrameResponse<out LanviraIFrameSuccessResponse.ClearMfaResponse>) -> Boolean {

    override fun invoke(response: IFrameResponse<out LanviraIFrameSuccessResponse.ClearMfaResponse>): Boolean {
        return handler.isMfaError(response)
    }
}
