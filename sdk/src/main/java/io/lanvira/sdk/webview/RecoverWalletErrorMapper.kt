/*
 * Turns any failure raised while prompting for MFA into a recover-wallet error response, keeping
 * the throwable's message or falling back to a fixed text.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

class RecoverWalletErrorMapper {
    operator fun invoke(error: Throwable): IFrameResponse<LanviraIFrameSuccessResponse.RecoverWalletResponse> =
        IFrameResponse.Error(
            type = "mfa_prompt_error",
            message = error.message ?: "Something went wrong when prompting the user to MFA.",
        )
}
