/*
 * Sends one create-Solana-wallet request into the embedded WebView and suspends until a string
 * reply arrives on a channel keyed by the request id. Readiness, serialization, timeout and
 * decoding failures come back as IFrameResponse.Error values rather than exceptions. State shared
 * through RealWebViewHandler (readiness, Json, WebView, logging and the id-to-channel map) ties
 * the steps together. They must run in order: wait for readiness, encode, sync the MFA token,
 * register the channel, dispatch the JavaScript on the main thread, then receive and decode.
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

/**
 * Holds a single prepared request, so each instance represents one call; timeout is the
 * millisecond limit passed to withTimeout.
 */
internal class CreateSolanaWalletRequestInvoker(
    private val request: LanviraIFrameRequest<CreateSolanaWalletRequestData>,
    private val handler: RealWebViewHandler,
    private val timeout: Long,
) {
    suspend operator fun invoke(
        mfaToken: String
    ): IFrameResponse<LanviraIFrameSuccessResponse.CreateSolanaWalletResponse> {
        // Wait for the webview to be ready before sending anything but the ready request itself
        if (request.event != LanviraEventType.Ready) {
            // onFailure is inline, so the return inside its lambda exits invoke itself, and
            // nothing is sent to the WebView.
            handler.awaitReady().onFailure {
                handler.printErrorLog("Webview ready state failure while performing ${request.event} request.")
                return IFrameResponse.Error(
                    "ready_request_timed_out",
                    "The lanvira ready request timed out.",
                )
            }
        }

        // Serialize the request
        val encodedRequest: String? =
            try {
                // The generic request type needs its payload serializer supplied explicitly to
                // build the concrete serializer.
                val serializer =
                    LanviraIFrameRequest.serializer(CreateSolanaWalletRequestData.serializer())
                handler.json.encodeToString(serializer, request)
            } catch (e: Exception) {
                handler.printErrorLog("Error encoding iframe request: $e")
                // Null stands for any encoding exception, so the check below handles every
                // serialization failure the same way.
                null
            }

        // return an error if the serialization failed
        if (encodedRequest == null) {
            handler.printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
            return IFrameResponse.Error(
                "request_not_serializable",
                "The lanvira IFrame request type is not serializable.",
            )
        }

        // Internal events do not require the sync mfa token step
        val skipSyncMfaTokenCheck =
            request.event == LanviraEventType.SetMfaToken || request.event == LanviraEventType.ClearMfa || request.event == LanviraEventType.Ready
        if (!skipSyncMfaTokenCheck) {
            // The token sync happens before the timeout starts, so its duration does not count
            // against timeout.
            handler.syncMfaTokenToIframe(mfaToken)
        }

        return try {
            // The limit covers channel registration, dispatch, waiting and decoding together; with
            // kotlinx a timeout of zero or less expires at once.
            withTimeout(timeout) {
                // Register the response channel before dispatching the request to the webview
                val responseChannel = Channel<String>()
                // The reply is matched to this call by request.id, so two requests sharing an id
                // would both use the latest channel put in the map.
                handler.requestToStringResponseChannelMap.put(request.id, responseChannel)
                withContext(Dispatchers.Main) {
                    // The encoded JSON is spliced in as a JavaScript object literal, e.g.
                    // {"id":"a"} gives "... { data: {"id":"a"}}));".
                    val jsDispatchEvent =
                        "window.dispatchEvent(new MessageEvent('message', { data: " + encodedRequest + "}));"
                    handler.printInternalLog("Dispatching event: $jsDispatchEvent")
                    // evaluateJavascript must run on the WebView's main thread; its callback value
                    // is only the script's own result, not the iframe's reply.
                    handler.webView.evaluateJavascript(jsDispatchEvent) { receivedValue ->
                        handler.printLog("Performed lanvira i frame request received value: $receivedValue")
                    }
                }

                // A Channel built without a capacity is a rendezvous channel, so this suspends
                // until a sender hands over a string or the timeout fires.
                val result = responseChannel.receive()
                handler.printLog("Received webview result! $result")

                // Decode the received message into an error or a success response
                try {
                    // A reply with a top-level "error" field takes this path; if it
                    // doesn't fit the error shape it becomes response_not_deserializable.
                    if (handler.json.parseToJsonElement(result).jsonObject.containsKey("error")) {
                        val error =
                            handler.json.decodeFromString(LanviraIFrameErrorResponse.serializer(), result)
                        handler.printErrorLog("Error received in post message! $error")
                        // For example, {"error":{...}} decoded by the error serializer is returned
                        // as an Error holding its nested type and message.
                        IFrameResponse.Error(error.error.type, error.error.message)
                    } else {
                        val success =
                            handler.json.decodeFromString(
                                LanviraIFrameSuccessResponse.CreateSolanaWalletResponse.serializer(),
                                result,
                            )
                        handler.printLog("Success received in post message! $success")
                        IFrameResponse.Success(success)
                    }
                } catch (e: Exception) {
                    // Also reached when the reply is not a JSON object, such as an array, because
                    // jsonObject then throws.
                    handler.printErrorLog(
                        "We don't support the response type structure in the received message! Message: $result.\nError: ${e.message}"
                    )
                    IFrameResponse.Error(
                        "response_not_deserializable",
                        "The iFrame response couldn't be deserialized",
                    )
                }
            }
        } catch (e: TimeoutCancellationException) {
            // Only a timeout lands here; cancellation of the caller propagates.
            IFrameResponse.Error("request_timed_out", "The lanvira IFrame request timed out.")
        }
    }
}
