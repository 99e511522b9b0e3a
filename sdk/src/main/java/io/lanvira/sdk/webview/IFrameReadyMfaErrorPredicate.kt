/*
 * Used for iframe ready responses; the check goes unchanged to RealWebViewHandler.isMfaError, and
 * the out projection lets it accept responses typed with any subtype of IFrameReadyResponse.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

/**
 * Predicate testing whether a response is an MFA error.
 */
internal class IFrameReadyMfaErrorPredicate(
    private val handler: RealWebViewHandler
) : (IFrameResponse<out LanviraIFrameSuccessResponse.IFrameReadyResponse>) -> Boolean {
    override fun invoke(
        response: IFrameResponse<out LanviraIFrameSuccessResponse.IFrameReadyResponse>
    ): Boolean {
        return handler.isMfaError(
            iFrameResponse = response
        )
    }
}
