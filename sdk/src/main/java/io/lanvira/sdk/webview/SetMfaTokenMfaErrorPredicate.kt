package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

/**
 * Tells whether a setMfaToken response from the webview is an MFA error.
 */
internal class SetMfaTokenMfaErrorPredicate (
    private val handler: RealWebViewHandler
) : (IFrameResponse<LanviraIFrameSuccessResponse.SetMfaTokenResponse>) -> Boolean {
    /**
     * The MFA-error rule lives in the handler, so every response type is judged the same way.
     */
    override fun invoke(response: IFrameResponse<LanviraIFrameSuccessResponse.SetMfaTokenResponse>): Boolean =
        handler.isMfaError(response)
}
