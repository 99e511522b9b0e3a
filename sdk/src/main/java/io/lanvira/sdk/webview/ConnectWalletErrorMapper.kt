/*
 * Turns a Throwable from the MFA prompt of a connect-wallet call into an mfa_prompt_error
 * response, carrying its message or, if that is null, a fixed default text.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

internal object ConnectWalletErrorMapper : (Throwable) -> IFrameResponse<LanviraIFrameSuccessResponse.ConnectWalletResponse> {
    override fun invoke(error: Throwable): IFrameResponse<LanviraIFrameSuccessResponse.ConnectWalletResponse> {
        return IFrameResponse.Error(
            type = "mfa_prompt_error",
            message = error.message ?: "Something went wrong when prompting the user to MFA."
        )
    }
}
