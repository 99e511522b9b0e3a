/*
 * Sends one iframe request through the handler's webview and suspends until its reply arrives or
 * the timeout expires, turning every outcome into an IFrameResponse. A call waits for the webview
 * to be ready, serializes the request and may push the MFA token to the iframe. It then registers
 * a response channel under the request id, dispatches the request as a JavaScript MessageEvent on
 * the main thread, and decodes the string that comes back on that channel. The handler's map of
 * request ids to channels is the only link between the dispatched event and its reply.
 */
package io.lanvira.sdk.webview

import android.webkit.ValueCallback
import io.lanvira.wallet.webview.ClearMfaRequestData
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
 * Implements a suspend function type, so an instance is invoked like a function. The request and
 * the timeout in milliseconds are fixed at construction, and only the token varies per call.
 */
private class ClearMfaRequestSender(
    private val request: LanviraIFrameRequest<ClearMfaRequestData>,
    private val handler: RealWebViewHandler,
    private val timeout: Long
) : suspend (String) -> IFrameResponse<LanviraIFrameSuccessResponse.ClearMfaResponse> {
    override suspend fun invoke(mfaToken: String): IFrameResponse<LanviraIFrameSuccessResponse.ClearMfaResponse> {
        // Every request other than the ready request waits for the webview to be ready first.
        if (request.event != LanviraEventType.Ready) {
            val readyResult = handler.awaitReady()
            if (readyResult.isFailure) {
                handler.printErrorLog("Webview ready state failure while performing ${request.event} request.")
                // Readiness failure returns before anything is serialized or dispatched, so the
                // webview never sees this request.
                return IFrameResponse.Error("ready_request_timed_out", "The lanvira ready request timed out.")
            }
        }
        // Encoding exceptions are mapped to null so that one null check below handles every
        // serialization failure.
        val serializedRequest = try {
            handler.json.encodeToString(
                LanviraIFrameRequest.serializer(ClearMfaRequestData.serializer()), request
            )
        } catch (e: Exception) {
            handler.printErrorLog("Error encoding iframe request: $e")
            null
        }
        if (serializedRequest == null) {
            handler.printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
            return IFrameResponse.Error(
                "request_not_serializable",
                "The lanvira IFrame request type is not serializable."
            )
        }
        // For setMfaToken, clearMfa and ready calls, we don't want to sync.
        if (!listOf(
                LanviraEventType.SetMfaToken, LanviraEventType.ClearMfa, LanviraEventType.Ready
            ).contains(request.event)
        ) {
            // This runs before withTimeout, so the time spent syncing is not counted against
            // timeout.
            handler.syncMfaTokenToIframe(mfaToken)
        }
        return try {
            // The timeout covers channel registration, dispatch, waiting for the reply and
            // decoding it.
            withTimeout(timeout) {
                // Channel() is a rendezvous channel, so whoever delivers the reply suspends until
                // receive below takes it. It is registered before dispatch, so a reply that
                // arrives quickly still finds it.
                val responseChannel = Channel<String>()
                // Register the channel that receives the response for this request id.
                handler.requestToStringResponseChannelMap[request.id] = responseChannel
                // WebView calls such as evaluateJavascript must run on the main thread.
                withContext(Dispatchers.Main) {
                    val jsDispatchEvent =
                        "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"
                    handler.printInternalLog("Dispatching event: $jsDispatchEvent")
                    // The callback only logs the script's return value; the real response comes
                    // back through the channel.
                    handler.webView.evaluateJavascript(jsDispatchEvent, object : ValueCallback<String> {
                        override fun onReceiveValue(receivedValue: String?) {
                            handler.printLog("Performed lanvira i frame request received value: $receivedValue")
                        }
                    })
                }
                // Suspends until a reply for this request id is sent; if none comes, the timeout
                // cancels the wait here.
                val result: String = responseChannel.receive()
                handler.printLog("Received webview result! $result")
                try {
                    // A reply with a top-level "error" field is decoded as the error shape.
                    if (handler.json.parseToJsonElement(result).jsonObject.containsKey("error")) {
                        val error = handler.json.decodeFromString(
                            LanviraIFrameErrorResponse.serializer(), result
                        )
                        handler.printErrorLog("Error received in post message! $error")
                        IFrameResponse.Error(error.error.type, error.error.message)
                    } else {
                        val success = handler.json.decodeFromString<LanviraIFrameSuccessResponse.ClearMfaResponse>(
                            LanviraIFrameSuccessResponse.ClearMfaResponse.serializer(), result
                        )
                        handler.printLog("Success received in post message! $success")
                        IFrameResponse.Success(success)
                    }
                } catch (e: Exception) {
                    handler.printErrorLog("We don't support the response type structure in the received message! Message: $result.\nError: ${e.message}")
                    IFrameResponse.Error(
                        "response_not_deserializable",
                        "The iFrame response couldn't be deserialized"
                    )
                }
            }
        } catch (e: TimeoutCancellationException) {
            // withTimeout signals expiry with TimeoutCancellationException, which ends up here as
            // request_timed_out; cancellation of the caller propagates.
            return IFrameResponse.Error("request_timed_out", "The lanvira IFrame request timed out.")
        }
    }
}
