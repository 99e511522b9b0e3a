/*
 * Maps an MFA prompt Throwable for create-Solana-wallet to an mfa_prompt_error response, using a
 * default text when its message is null.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

val CreateSolanaWalletErrorMapper: (Throwable) -> IFrameResponse<LanviraIFrameSuccessResponse.CreateSolanaWalletResponse> = { throwable ->
    IFrameResponse.Error(
        "mfa_prompt_error",
        throwable.message ?: "Something went wrong when prompting the user to MFA.",
    )
}
