/*
 * Sends one set-MFA-token request into the wallet webview and suspends until the decoded reply or
 * a timeout. Readiness is awaited first, then the request is encoded to JSON, a reply channel is
 * filed under the request id, and the JSON is dispatched as a window message event. No failure
 * escapes as an exception; each maps to an IFrameResponse.Error type.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.MfaSetTokenRequestData
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.jsonObject

internal class SetMfaTokenRequestSender internal constructor(
    private val request: LanviraIFrameRequest<MfaSetTokenRequestData>,
    private val handler: RealWebViewHandler,
    private val timeout: Long,
) {
    @Suppress("ktlint:standard:max-line-length")
    suspend operator fun invoke(mfaToken: String): IFrameResponse<out LanviraIFrameSuccessResponse.SetMfaTokenResponse> {
        // Only non-Ready events wait for the handler's ready state; a failed ready result returns
        // ready_request_timed_out without sending anything.
        if (request.event != LanviraEventType.Ready) {
            val readyResult = handler.awaitReady()
            if (readyResult.exceptionOrNull() != null) {
                handler.printErrorLog("Webview ready state failure while performing ${request.event} request.")
                return IFrameResponse.Error(
                    type = "ready_request_timed_out",
                    message = "The lanvira ready request timed out.",
                )
            }
        }

        // A throwing serializer is logged and turned into null, which the next check maps to
        // request_not_serializable.
        val encodedRequest =
            try {
                handler.json.encodeToString(
                    LanviraIFrameRequest.serializer(MfaSetTokenRequestData.serializer()),
                    request,
                )
            } catch (e: Exception) {
                handler.printErrorLog("Error encoding iframe request: $e")
                null
            }

        if (encodedRequest == null) {
            handler.printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
            return IFrameResponse.Error(
                type = "request_not_serializable",
                message = "The lanvira IFrame request type is not serializable.",
            )
        }

        // Because SetMfaToken is one of the skipped events, a request carrying that event never
        // syncs, and the mfaToken argument then goes unused.
        val ignoreSyncMfaToken =
            request.event == LanviraEventType.SetMfaToken ||
                request.event == LanviraEventType.ClearMfa ||
                request.event == LanviraEventType.Ready

        if (!ignoreSyncMfaToken) {
            handler.syncMfaTokenToIframe(mfaToken = mfaToken)
        }

        return try {
            // The timeout bounds only the script dispatch and the wait on the channel, not the
            // earlier ready wait.
            withTimeout(timeout) {
                val channel = Channel<String>()
                // The channel is put in the map before dispatch, so a reply routed back by request
                // id finds it waiting.
                handler.requestToStringResponseChannelMap.put(key = request.id, value = channel)

                // Android requires evaluateJavascript on the main thread; the request JSON is
                // spliced in as the MessageEvent's data object.
                withContext(Dispatchers.Main) {
                    val jsDispatchEvent =
                        """
                        window.dispatchEvent(new MessageEvent('message', { data: $encodedRequest}));
                        """.trimIndent()

                    handler.printInternalLog("Dispatching event: $jsDispatchEvent")
                    // This callback just logs what the script returned; the real response comes
                    // back through the channel.
                    handler.webView.evaluateJavascript(jsDispatchEvent) {
                        handler.printLog("Performed lanvira i frame request received value: $it")
                    }
                }

                // With no buffer, receive blocks the coroutine until a sender delivers the reply
                // or the timeout fires.
                val result = channel.receive()
                handler.printLog("Received webview result! $result")
                try {
                    // A message with a top-level "error" field is decoded as an error response
                    if (handler.json.parseToJsonElement(result).jsonObject.containsKey("error")) {
                        // Example: a reply of {"error":{"type":"t","message":"m"}} becomes
                        // Error(type = "t", message = "m"); otherwise a SetMfaTokenResponse is
                        // decoded.
                        val error = handler.json.decodeFromString(LanviraIFrameErrorResponse.serializer(), result)
                        handler.printErrorLog("Error received in post message! $error")
                        IFrameResponse.Error(
                            type = error.error.type,
                            message = error.error.message,
                        )
                    } else {
                        val success =
                            handler.json.decodeFromString(
                                LanviraIFrameSuccessResponse.SetMfaTokenResponse.serializer(),
                                result,
                            )
                        handler.printLog("Success received in post message! $success")
                        IFrameResponse.Success(success)
                    }
                } catch (e: Exception) {
                    handler.printErrorLog(
                        "We don't support the response type structure in the received message! Message: $result.\nError: ${e.message}",
                    )
                    // Reached when the reply isn't valid JSON, isn't a JSON object, or fits
                    // neither expected structure.
                    IFrameResponse.Error(
                        type = "response_not_deserializable",
                        message = "The iFrame response couldn't be deserialized",
                    )
                }
            }
        } catch (_: TimeoutCancellationException) {
            // The timeout exception is caught here, so the caller gets request_timed_out rather
            // than a cancellation.
            IFrameResponse.Error(
                type = "request_timed_out",
                message = "The lanvira IFrame request timed out.",
            )
        }
    }
}
