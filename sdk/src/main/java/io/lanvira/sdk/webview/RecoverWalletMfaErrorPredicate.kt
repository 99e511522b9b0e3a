/*
 * Lets a recover-wallet response be tested for an MFA error as a function value, passing the check
 * straight to the handler's isMfaError.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

internal class RecoverWalletMfaErrorPredicate internal constructor(
    private val handler: RealWebViewHandler,
) {
    operator fun invoke(response: IFrameResponse<out LanviraIFrameSuccessResponse.RecoverWalletResponse>): Boolean =
        handler.isMfaError(response)
}
