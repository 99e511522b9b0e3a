/*
 * Sends a create-additional-wallet request through the same steps as the generic timed path, with
 * the request data serializer and response type written out and a non-null MFA token. Readiness is
 * awaited first. The request is then encoded, the token is synced and the reply is awaited under
 * the timeout, with each failure returned as an IFrameResponse.Error.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal suspend fun RealWebViewHandler.sendCreateAdditionalWalletRequest(
    request: LanviraIFrameRequest<CreateAdditionalWalletRequestData>,
    timeout: Long,
    mfaToken: String,
): IFrameResponse<LanviraIFrameSuccessResponse.CreateAdditionalWalletResponse> {
    // Wait for the webview to be ready, unless this is the ready request itself
    if (request.event != LanviraEventType.Ready) {
        // A failed readiness check returns here, before anything is encoded or dispatched.
        val readyResult = awaitReady()
        if (readyResult.isFailure) {
            printErrorLog("Webview ready state failure while performing ${request.event} request.")
            return IFrameResponse.Error(
                type = "ready_request_timed_out",
                message = "The lanvira ready request timed out.",
            )
        }
    }

    @Suppress("TooGenericExceptionCaught")
    val serializedRequest =
        try {
            // An encoding exception is logged and mapped to null, which the check below turns into
            // request_not_serializable.
            json.encodeToString(
                LanviraIFrameRequest.serializer(
                    CreateAdditionalWalletRequestData.serializer(),
                ),
                request,
            )
        } catch (e: Exception) {
            printErrorLog("Error encoding iframe request: $e")
            null
        }

    if (serializedRequest == null) {
        printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
        return IFrameResponse.Error(
            "request_not_serializable",
            "The lanvira IFrame request type is not serializable.",
        )
    }

    // Skip syncing the MFA token for SetMfaToken, ClearMfa and Ready events
    val skipSendingMfaToken =
        request.event == LanviraEventType.SetMfaToken ||
            request.event == LanviraEventType.ClearMfa ||
            request.event == LanviraEventType.Ready

    // Sync the MFA token to the iframe before sending the request
    if (!skipSendingMfaToken) {
        // The token is synced outside the timeout block, so its duration does not count against
        // timeout.
        this.syncMfaTokenToIframe(mfaToken)
    }

    return try {
        // If no reply arrives within timeout milliseconds, withTimeout throws and the result
        // becomes request_timed_out; other exceptions are not caught here.
        withTimeout(timeout) {
            awaitWebViewResponse<LanviraIFrameSuccessResponse.CreateAdditionalWalletResponse>(
                request,
                serializedRequest,
            )
        }
    } catch (e: TimeoutCancellationException) {
        IFrameResponse.Error(
            "request_timed_out",
            "The lanvira IFrame request timed out.",
        )
    }
}
