package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

/**
 * Tells whether a user signer sign response from the webview is an MFA error.
 */
internal class UserSignerSignMfaErrorPredicate (
    private val handler: RealWebViewHandler
) : (IFrameResponse<LanviraIFrameSuccessResponse.UserSignerSignResponse>) -> Boolean {
    /**
     * The MFA-error rule lives in the handler, so every response type is judged the same way.
     */
    override fun invoke(
        response: IFrameResponse<LanviraIFrameSuccessResponse.UserSignerSignResponse>
    ): Boolean = handler.isMfaError(response)
}
