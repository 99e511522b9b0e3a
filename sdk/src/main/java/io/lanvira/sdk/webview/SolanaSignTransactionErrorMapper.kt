/*
 * Maps a Throwable from the MFA prompt of a Solana sign-transaction RPC into an error response
 * whose type is always mfa_prompt_error, with the throwable's message or a fixed default when that
 * is null.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import io.lanvira.wallet.webview.SolanaSignTransactionResponseData

internal object SolanaSignTransactionErrorMapper :
    (Throwable) -> IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignTransactionResponseData>> {
    override fun invoke(error: Throwable): IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignTransactionResponseData>> =
        IFrameResponse.Error(
            "mfa_prompt_error",
            error.message ?: "Something went wrong when prompting the user to MFA.",
        )
}
