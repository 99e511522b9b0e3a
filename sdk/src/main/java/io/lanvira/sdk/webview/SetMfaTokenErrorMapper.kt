package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

/**
 * Maps an error thrown while prompting the user for MFA to an MFA prompt [IFrameResponse].Error,
 * using a generic message when the error has none.
 */
internal object SetMfaTokenErrorMapper :  (Throwable) -> IFrameResponse<LanviraIFrameSuccessResponse.SetMfaTokenResponse> {
    /**
     * Only a null message gets the generic text; an empty message is passed through unchanged. The
     * code is always mfa_prompt_error.
     */
    override fun invoke(error: Throwable): IFrameResponse<LanviraIFrameSuccessResponse.SetMfaTokenResponse> =
        IFrameResponse.Error(
            "mfa_prompt_error",
            error.message ?: "Something went wrong when prompting the user to MFA."
        )
}
