package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import io.lanvira.wallet.webview.UserSignerSignRequestData

import kotlinx.coroutines.TimeoutCancellationException

import kotlin.time.Duration

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.jsonObject

/**
 * Sends a user signer sign request to the webview using the given MFA token and waits for its
 * response.
 */
internal class UserSignerSignSendIFrameRequest(
    private val request: LanviraIFrameRequest<UserSignerSignRequestData>,
    private val handler: RealWebViewHandler,
    private val timeout: Duration
) : suspend (String?) -> IFrameResponse<LanviraIFrameSuccessResponse.UserSignerSignResponse> {
    override suspend fun invoke(
        mfaToken: String?
    ): IFrameResponse<LanviraIFrameSuccessResponse.UserSignerSignResponse> {
        // Step 1: Wait for the webview to load before sending requests
        if (request.event != LanviraEventType.Ready) {
            // Every event except Ready waits here first. Any ready failure is reported as
            // ready_request_timed_out, whatever its cause.
            val readyResult = handler.awaitReady()
            if(readyResult.isFailure) {
                handler.printErrorLog(
                    "Webview ready state failure while performing ${request.event} request."
                )
                return IFrameResponse.Error(
                    "ready_request_timed_out",
                    "The lanvira ready request timed out."
                )
            }
        }

        // Step 2: Serialize our provided request
        val serializedRequest = try {
            // An encoding failure is logged and turned into null, so the check below returns an
            // error instead of throwing.
            handler.json.encodeToString(request)
        } catch (e: Exception) {
            handler.printErrorLog("Error encoding iframe request: $e")
            null
        }

        // Step 3: Validate that we can serialize our request correctly
        if(serializedRequest == null) {
            handler.printErrorLog(
                "Couldn't serialize iframe request for ${request.event} request."
            )
            return IFrameResponse.Error(
                "request_not_serializable",
                "The lanvira IFrame request type is not serializable."
            )
        }

        // Step 4: Sync the current mfa token to the webview
        val shouldSkipSyncMfaToken = request.event == LanviraEventType.SetMfaToken
                || request.event == LanviraEventType.ClearMfa
                || request.event == LanviraEventType.Ready
        // SetMfaToken, ClearMfa and Ready skip the sync. A null token is passed on as given.
        if (!shouldSkipSyncMfaToken) handler.syncMfaTokenToIframe(mfaToken)

        // Step 5. Send request to the webview
        return try {
            // The timeout covers channel setup, dispatch, waiting and decoding, but not the ready
            // wait or serialization above.
            withTimeout(timeout) {
                // Step 5a. Setup expected response channel
                val responseChannel = Channel<String>()
                // The channel is registered before dispatch so a reply always finds it. The
                // channel is unbuffered, so the sender suspends until receive below.
                handler.requestToStringResponseChannelMap.put(request.id, responseChannel)

                // Step 5b. Call request via the dispatch event
                withContext(Dispatchers.Main) {
                    // The serialized JSON is inlined as a JavaScript object literal, not as a
                    // quoted string.
                    val jsDispatchEvent =
                        "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"
                    handler.printInternalLog("Dispatching event: $jsDispatchEvent")
                    handler.webView.evaluateJavascript(jsDispatchEvent) { receivedValue ->
                        handler.printLog("Performed lanvira i frame request received value: $receivedValue")
                    }
                }

                // Step 5c. Wait for response
                val result = responseChannel.receive()
                handler.printLog("Received webview result! $result")

                // Step 6. Deserialize response if we can based on if it's an error or not
                try {
                    // Any reply with a top-level "error" field is decoded as an error response.
                    if (handler.json.parseToJsonElement(result).jsonObject.containsKey("error")) {
                        val error = handler.json.decodeFromString<LanviraIFrameErrorResponse>(result)
                        handler.printErrorLog("Error received in post message! $error")
                        IFrameResponse.Error(error.error.type, error.error.message)
                    } else {
                        val success =
                            handler.json.decodeFromString<LanviraIFrameSuccessResponse.UserSignerSignResponse>(
                                result
                            )
                        handler.printLog("Success received in post message! $success")
                        IFrameResponse.Success(success)
                    }
                } catch (e: Exception) {
                    handler.printErrorLog(
                        "We don't support the response type structure in the received message! Message: $result.\nError: ${e.message}"
                    )

                    // A decode failure in either branch ends up here, so a malformed error reply
                    // is also reported as not deserializable.
                    IFrameResponse.Error(
                        "response_not_deserializable",
                        "The iFrame response couldn't be deserialized"
                    )
                }
            }
        } catch (_: TimeoutCancellationException) {
            // withTimeout throws TimeoutCancellationException, a CancellationException, so a
            // timeout is turned into this error instead of propagating.
            IFrameResponse.Error(
                "request_timed_out",
                "The lanvira IFrame request timed out."
            )
        }
    }
}
