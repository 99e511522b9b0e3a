/*
 * Wraps a failed MFA prompt as an mfa_prompt_error typed for the create-additional-wallet flow,
 * with a fixed message when the throwable has none.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

internal fun mfaPromptErrorResponse(
    error: Throwable,
): IFrameResponse<LanviraIFrameSuccessResponse.CreateAdditionalWalletResponse> {
    return IFrameResponse.Error(
        type = "mfa_prompt_error",
        error.message ?: "Something went wrong when prompting the user to MFA.",
    )
}
