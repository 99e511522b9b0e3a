/*
 * Maps any throwable to an mfa_prompt_error response typed for wallet RPC requests, as a singleton
 * function object.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

internal object WalletRpcMfaErrorHandler: (Throwable) -> IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<String>> {
    override fun invoke(cause: Throwable): IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<String>> {
        // The throwable's message is used when present, and a null message falls back to the fixed
        // prompt text.
        return IFrameResponse.Error(
            type = "mfa_prompt_error",
            message = cause.message ?: "Something went wrong when prompting the user to MFA."
        )
    }
}
