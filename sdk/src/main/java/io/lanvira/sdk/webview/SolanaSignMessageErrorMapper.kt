/*
 * Maps a Throwable from the MFA prompt of a Solana sign-message RPC into an error response whose
 * type is always mfa_prompt_error, with the throwable's message or a default when that is null.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import io.lanvira.wallet.webview.SolanaSignMessageResponseData

object SolanaSignMessageErrorMapper : (Throwable) -> IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignMessageResponseData>> {
    override fun invoke(error: Throwable): IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignMessageResponseData>> =
        IFrameResponse.Error(
            type = "mfa_prompt_error",
            message = error.message ?: "Something went wrong when prompting the user to MFA.",
        )
}
