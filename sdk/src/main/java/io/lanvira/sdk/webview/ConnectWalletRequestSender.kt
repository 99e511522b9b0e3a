/*
 * Sends one wallet-connect request to the iframe inside the webview and suspends until the
 * matching reply arrives, turning every outcome into an IFrameResponse. Steps run in a fixed
 * order: wait for readiness, serialize the request, sync the MFA token, register a reply channel
 * under the request id, dispatch the JavaScript event, then decode the reply. Each failure along
 * the way, including a timeout, returns a typed Error rather than throwing.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonObject

internal class ConnectWalletRequestSender(
    private val handler: RealWebViewHandler,
    private val request: LanviraIFrameRequest<ConnectWalletRequestData>,
    private val timeout: Long,
) : suspend (String) -> IFrameResponse<LanviraIFrameSuccessResponse.ConnectWalletResponse> {
    override suspend fun invoke(mfaToken: String): IFrameResponse<LanviraIFrameSuccessResponse.ConnectWalletResponse> {
        // Every event except Ready first waits on handler.awaitReady(). A failed wait returns
        // ready_request_timed_out before anything is serialized or sent.
        if (request.event != LanviraEventType.Ready) {
            val maybeReady = handler.awaitReady()
            if (maybeReady.isFailure) {
                handler.printErrorLog("Webview ready state failure while performing ${request.event} request.")
                return IFrameResponse.Error(
                    type = "ready_request_timed_out",
                    message = "The lanvira ready request timed out."
                )
            }
        }

        // The generic LanviraIFrameRequest serializer is paired with ConnectWalletRequestData so
        // the payload is encoded with its own fields. Any encoding exception is logged and turned
        // into null, which the check below reports as request_not_serializable.
        val serializedRequest =
            try {
                handler.json.encodeToString(
                    LanviraIFrameRequest.serializer(ConnectWalletRequestData.serializer()),
                    request
                )
            } catch (error: Exception) {
                handler.printErrorLog("Error encoding iframe request: $error")
                null
            }
        if (serializedRequest == null) {
            handler.printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
            return IFrameResponse.Error(
                type = "request_not_serializable",
                message = "The lanvira IFrame request type is not serializable."
            )
        }

        // Only SetMfaToken, ClearMfa and Ready skip the token sync. Any other event, such as a
        // connect request, pushes mfaToken to the iframe before its own message is dispatched.
        val isSyncMfaRequestEvent =
            request.event == LanviraEventType.SetMfaToken ||
                request.event == LanviraEventType.ClearMfa ||
                request.event == LanviraEventType.Ready

        if (!isSyncMfaRequestEvent) {
            handler.syncMfaTokenToIframe(mfaToken)
        }

        return try {
            // withTimeout takes milliseconds and bounds everything inside: registration, dispatch,
            // waiting for the reply and decoding. With timeout = 30000 and no reply within 30 s,
            // the block is cancelled and the outer catch returns request_timed_out.
            withTimeout(timeout) {
                // Completed when the webview posts back the response for this request id
                val responseChannel = Channel<String>()
                // The channel is registered before the JavaScript runs, so a reply carrying this
                // request id finds its receiver however quickly it arrives.
                handler.requestToStringResponseChannelMap[request.id] = responseChannel
                // WebView.evaluateJavascript has to be called on the UI thread, hence the switch
                // to Dispatchers.Main for the dispatch only.
                withContext(Dispatchers.Main) {
                    // The serialized JSON is spliced in unquoted, so the page receives it as an
                    // object literal in event.data rather than as a string.
                    val js = "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"

                    handler.printInternalLog("Dispatching event: $js")
                    handler.webView.evaluateJavascript(
                        js
                    ) { res ->
                        handler.printLog("Performed lanvira i frame request received value: $res")
                    }
                }

                // Channel() with no capacity is a rendezvous channel. receive suspends until the
                // reply string is sent, and it stays cancellable by the surrounding timeout.
                val response = responseChannel.receive()
                handler.printLog("Received webview result! $response")

                // Any decoding failure, including a reply that is not a JSON object (jsonObject
                // throws on that), becomes response_not_deserializable instead of escaping the
                // timeout block.
                try {
                    // A reply with a top-level "error" field is decoded as an error response.
                    if (handler.json.parseToJsonElement(response).jsonObject.containsKey("error")) {
                        handler.json.decodeFromString<LanviraIFrameErrorResponse>(response).apply {
                            handler.printErrorLog("Error received in post message! $this")
                        }
                        .let { error ->
                            IFrameResponse.Error<LanviraIFrameSuccessResponse.ConnectWalletResponse>(
                                type = error.error.type,
                                message = error.error.message
                            )
                        }
                    } else {
                        handler.json.decodeFromString<LanviraIFrameSuccessResponse.ConnectWalletResponse>(response).apply {
                            handler.printLog("Success received in post message! $this")
                        }.let { IFrameResponse.Success(it) }
                    }
                } catch (error: Exception) {
                    handler.printErrorLog("We don't support the response type structure in the received message! Message: $response.\nError: ${error.message}")
                    IFrameResponse.Error<LanviraIFrameSuccessResponse.ConnectWalletResponse>(
                        type = "response_not_deserializable",
                        message = "The iFrame response couldn't be deserialized"
                    )
                }
            }
        } catch (e: TimeoutCancellationException) {
            // Only the timeout is caught here. Other exceptions from the steps above propagate to
            // the caller.
            IFrameResponse.Error(
                type = "request_timed_out",
                message = "The lanvira IFrame request timed out."
            )
        }
    }
}
