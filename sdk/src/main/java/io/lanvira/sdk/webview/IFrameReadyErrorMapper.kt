/*
 * Used for the iframe ready call: whatever the Throwable, the error type is always
 * mfa_prompt_error, and the message is the throwable's own or, when that is null, a fixed default
 * sentence.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

/**
 * Converts an MFA prompting error to an [IFrameResponse].
 */
internal object IFrameReadyErrorMapper : (Throwable) -> IFrameResponse<LanviraIFrameSuccessResponse.IFrameReadyResponse> {
    override fun invoke(
        error: Throwable
    ): IFrameResponse<LanviraIFrameSuccessResponse.IFrameReadyResponse> {
        return IFrameResponse.Error(
            type = "mfa_prompt_error",
            message = error.message ?: "Something went wrong when prompting the user to MFA."
        )
    }
}
