/*
 * Gives the same mfa_prompt_error as the typed variant, but as Error<Nothing>, so it fits any
 * caller expecting IFrameResponse<*>.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse

internal fun rawMfaPromptErrorResponse(error: Throwable): IFrameResponse<*> {
    return IFrameResponse.Error<Nothing>(
        type = "mfa_prompt_error",
        error.message ?: "Something went wrong when prompting the user to MFA.",
    )
}
