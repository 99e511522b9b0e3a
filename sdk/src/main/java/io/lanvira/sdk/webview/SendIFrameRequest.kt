package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import kotlinx.coroutines.TimeoutCancellationException
import kotlin.time.Duration
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

/**
 * Dispatches a [request] to the webview using the given [timeout].
 *
 * @param request Request with which the iFrame request is performed.
 * @param timeout Timeout for the iFrame request.
 * @param mfaToken MFA token value to synchronize.
 *
 * @return Webview response with which we can evaluate whether or not the request
 * was successful.
 */
internal suspend fun RealWebViewHandler.sendIFrameRequest(
    request: LanviraIFrameRequest<*>,
    timeout: Duration,
    mfaToken: String
): IFrameResponse<out LanviraIFrameSuccessResponse.IFrameReadyResponse> {
    // Wait for the iframe to become ready and return an error response if that fails.
    if (request.event != LanviraEventType.Ready) {
        // Every awaitReady failure, whatever its cause, is reported as ready_request_timed_out.
        val iframeReadyResult = awaitReady()
        if (iframeReadyResult.exceptionOrNull() != null) {
            printErrorLog("Webview ready state failure while performing ${request.event} request.")
            return IFrameResponse.Error(
                type = "ready_request_timed_out",
                message = "The lanvira ready request timed out."
            )
        }
    }
    // Encoded with a nullable String serializer for the request's type parameter; any encoding
    // exception yields null.
    val serializedRequest: String? = try {
        json.encodeToString(
            serializer = LanviraIFrameRequest.serializer(String.serializer().nullable),
            value = request
        )
    } catch (e: Exception) {
        printErrorLog("Error encoding iframe request: $e")
        null
    }
    if (serializedRequest == null) {
        printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
        return IFrameResponse.Error(
            type = "request_not_serializable",
            message = "The lanvira IFrame request type is not serializable."
        )
    }

    // These events are sent without a prior token sync; every other event syncs mfaToken first, so
    // the iframe holds it when the request runs.
    val shouldSkipSyncMfaToken = request.event == LanviraEventType.SetMfaToken ||
        request.event == LanviraEventType.ClearMfa ||
        request.event == LanviraEventType.Ready

    if (!shouldSkipSyncMfaToken) {
        syncMfaTokenToIframe(
            mfaToken = mfaToken
        )
    }

    return try {
        // The timeout covers only dispatch and reply, not the ready wait or MFA sync above.
        withTimeout(timeout = timeout) {
            sendRequestAndAwaitResponse(
                request = request,
                serializedRequest = serializedRequest
            )
        }
    } catch (err: TimeoutCancellationException) {
        // withTimeout signals expiry with TimeoutCancellationException, a CancellationException
        // subtype that is caught here.
        IFrameResponse.Error(
            type = "request_timed_out",
            message = "The lanvira IFrame request timed out."
        )
    }
}
