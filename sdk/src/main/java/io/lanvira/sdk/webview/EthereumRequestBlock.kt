/*
 * Runs one Ethereum wallet iframe request from start to finish. Unless the request is itself the
 * ready event, it first waits for the page to report ready. It then serializes the request and,
 * for most events, pushes the MFA token into the frame. Last, it hands off to
 * TimedEthereumRequestBlock under a timeout. Each failure becomes an IFrameResponse.Error with its
 * own type rather than a thrown exception.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

import kotlinx.coroutines.TimeoutCancellationException

import kotlinx.coroutines.withTimeout
import kotlinx.serialization.encodeToString

/**
 * Encapsulates the logic for performing an iframe request.
 */
internal class EthereumRequestBlock(
    private val request: LanviraIFrameRequest<CreateEthereumWalletRequestData>,
    private val handler: RealWebViewHandler,
    private val timeout: Long,
) : suspend (String?) -> IFrameResponse<LanviraIFrameSuccessResponse.CreateEthereumWalletResponse> {
    override suspend fun invoke(mfaToken: String?): IFrameResponse<LanviraIFrameSuccessResponse.CreateEthereumWalletResponse> {
        // Wait for iframe to be loaded before sending requests.
        if (request.event != LanviraEventType.Ready) {
            val readyResult =
                handler.awaitReady()
            // Only the failure side of the Result from awaitReady is checked; its success value is
            // ignored.
            if (readyResult.exceptionOrNull() != null) {
                handler.printErrorLog("Webview ready state failure while performing ${request.event} request.")
                return IFrameResponse.Error(
                    type = "ready_request_timed_out",
                    message = "The lanvira ready request timed out.",
                )
            }
        }
        // Encoding errors are logged and turned into null, so both ways of failing reach the
        // single error return below.
        val serializedRequest =
            try {
                handler.json.encodeToString(request)
            } catch (e: Exception) {
                handler.printErrorLog("Error encoding iframe request: $e")
                null
            }
        if (serializedRequest == null) {
            handler.printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
            return IFrameResponse.Error(
                type = "request_not_serializable",
                message = "The lanvira IFrame request type is not serializable.",
            )
        }
        // These three events skip the sync; every other event pushes the caller's token, which may
        // be null, before the request is dispatched.
        val shouldSkipSyncMfaToken =
            request.event == LanviraEventType.SetMfaToken ||
                request.event == LanviraEventType.ClearMfa ||
                request.event == LanviraEventType.Ready
        if (!shouldSkipSyncMfaToken) {
            handler.syncMfaTokenToIframe(mfaToken)
        }

        return try {
            // withTimeout treats timeout as milliseconds and cancels the timed block, including
            // its wait on the reply channel, when the time runs out; the resulting
            // TimeoutCancellationException becomes a request_timed_out error.
            withTimeout(timeout, TimedEthereumRequestBlock(handler, request, serializedRequest))
        } catch (e: TimeoutCancellationException) {
            IFrameResponse.Error(
                type = "request_timed_out",
                message = "The lanvira IFrame request timed out.",
            )
        }
    }
}
