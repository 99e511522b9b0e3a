/*
 * Sends one wallet RPC request to the lanvira iframe and returns either a decoded Solana
 * sign-transaction response or an error value. Unless the request is itself the ready event, it
 * first waits for the handler to become ready. It then serializes the request and pushes the MFA
 * token to the iframe for events other than SetMfaToken, ClearMfa and Ready. Finally it hands the
 * serialized string to WebViewResponseAwaiter under a timeout. A readiness failure, a
 * serialization failure and a timeout each return IFrameResponse.Error with its own type code
 * instead of throwing.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import io.lanvira.wallet.webview.SolanaSignTransactionResponseData
import kotlinx.coroutines.TimeoutCancellationException
import kotlin.time.Duration
import kotlinx.coroutines.withTimeout

internal class SendIFrameRequestWithMfa(
    private val request: LanviraIFrameRequest<RpcRequestData>,
    private val handler: RealWebViewHandler,
    private val timeout: Duration,
) {
    suspend operator fun invoke(mfaToken: String): IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignTransactionResponseData>> {
        if (request.event != LanviraEventType.Ready) {
            val readyResult = handler.awaitReady()
            if (readyResult.isFailure) {
                handler.printErrorLog("Webview ready state failure while performing ${request.event} request.")

                return IFrameResponse.Error("ready_request_timed_out", "The lanvira ready request timed out.")
            }
        }

        val serializedRequest =
            try {
                // Any encoding exception is logged and turned into null, so the check below
                // reports it as request_not_serializable.
                handler.json.encodeToString(LanviraIFrameRequest.serializer(RpcRequestData.serializer()), request)
            } catch (e: Exception) {
                handler.printErrorLog("Error encoding iframe request: $e")
                null
            }

        if (serializedRequest == null) {
            handler.printErrorLog("Couldn't serialize iframe request for ${request.event} request.")

            return IFrameResponse.Error("request_not_serializable", "The lanvira IFrame request type is not serializable.")
        }

        val shouldSkipSyncMfaToken =
            request.event == LanviraEventType.SetMfaToken ||
                request.event == LanviraEventType.ClearMfa ||
                request.event == LanviraEventType.Ready
        if (!shouldSkipSyncMfaToken) {
            handler.syncMfaTokenToIframe(mfaToken = mfaToken)
        }

        // A withTimeout expiry throws TimeoutCancellationException, which the catch reports as
        // request_timed_out; cancellation of the caller propagates.
        return try {
            // The timeout covers only the dispatch and the wait for the reply, not the readiness
            // wait or the MFA sync above.
            withTimeout(timeout) {
                WebViewResponseAwaiter(
                    handler = handler,
                    request = request,
                    serializedRequest = serializedRequest,
                ).await()
            }
        } catch (e: TimeoutCancellationException) {
            IFrameResponse.Error("request_timed_out", "The lanvira IFrame request timed out.")
        }
    }
}
