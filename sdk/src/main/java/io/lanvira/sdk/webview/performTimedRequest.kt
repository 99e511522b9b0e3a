/*
 * Runs one generic request end to end. It waits for readiness unless the request is Ready itself,
 * serializes the request with the reified T serializer, syncs the MFA token for most events, then
 * waits for the reply under a timeout. Each failing step returns an IFrameResponse.Error with its
 * own type instead of throwing.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.serializer

@Suppress("TooGenericExceptionCaught")
internal suspend inline fun <reified T, reified R : LanviraIFrameSuccessResponse> RealWebViewHandler.performTimedRequest(
    request: LanviraIFrameRequest<T>,
    timeout: Long,
    mfaToken: String?,
): IFrameResponse<R> {
    // Wait for the webview to be ready, unless this is the ready request itself
    if (request.event != LanviraEventType.Ready) {
        // Any failure from awaitReady is reported as ready_request_timed_out, whatever its cause.
        val readyResult = awaitReady()
        if (readyResult.isFailure) {
            printErrorLog("Webview ready state failure while performing ${request.event} request.")
            return IFrameResponse.Error(
                type = "ready_request_timed_out",
                message = "The lanvira ready request timed out.",
            )
        }
    }

    val serializedRequest =
        try {
            // serializer<T>() is inside the try, so a T with no serializer also ends as
            // request_not_serializable.
            json.encodeToString(LanviraIFrameRequest.serializer(serializer<T>()), request)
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
        this.syncMfaTokenToIframe(mfaToken)
    }

    return try {
        // Only the reply wait is timed, in milliseconds; readiness and token syncing are not
        // counted. With a timeout of 5000 and no reply after 5 s, the result is request_timed_out.
        withTimeout(timeout) {
            awaitWebViewResponse<R>(request, serializedRequest)
        }
    } catch (e: TimeoutCancellationException) {
        IFrameResponse.Error("request_timed_out", "The lanvira IFrame request timed out.")
    }
}
