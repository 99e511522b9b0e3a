/*
 * Narrows isMfaError to create-additional-wallet responses and returns its result unchanged.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

internal fun RealWebViewHandler.isMfaErrorResponse(
    response: IFrameResponse<LanviraIFrameSuccessResponse.CreateAdditionalWalletResponse>,
): Boolean {
    return isMfaError(response)
}
