/*
 * Returns isMfaError for a response of any payload type.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse

internal fun RealWebViewHandler.mfaErrorFilter(response: IFrameResponse<*>): Boolean {
    return isMfaError(response)
}
