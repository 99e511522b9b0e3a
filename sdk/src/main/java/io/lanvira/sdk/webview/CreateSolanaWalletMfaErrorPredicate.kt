/*
 * Answers true only for an Error response whose type is listed in lanviraPromptForMfaErrorCodes,
 * and false for any Success, following handler.isMfaError.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

/**
 * Exposes handler.isMfaError as a function value over CreateSolanaWallet responses.
 */
internal class CreateSolanaWalletMfaErrorPredicate(private val handler: RealWebViewHandler) :
    (IFrameResponse<LanviraIFrameSuccessResponse.CreateSolanaWalletResponse>) -> Boolean {

    override fun invoke(response: IFrameResponse<LanviraIFrameSuccessResponse.CreateSolanaWalletResponse>): Boolean =
        handler.isMfaError(response)
}
