/*
 * Sends one Solana sign-message request to the wallet webview and waits for its reply, returning
 * readiness, serialization, timeout and decoding failures as IFrameResponse errors instead of
 * throwing. A call waits for readiness, encodes the request, syncs the MFA token, registers a
 * channel under the request id in the handler's shared map, dispatches on the main thread, then
 * suspends until a reply string arrives. The request, handler and millisecond timeout are fixed at
 * construction, so each invoke resends the same request with only the MFA token varying.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import io.lanvira.wallet.webview.SolanaSignMessageResponseData
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonObject

internal class SolanaSignMessageSendIFrameRequest(
    private val request: LanviraIFrameRequest<RpcRequestData>,
    private val handler: RealWebViewHandler,
    private val timeout: Long,
) {
    suspend operator fun invoke(mfaToken: String): IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignMessageResponseData>> {
        // If the request event is Ready, don't wait for the ready state
        if (request.event != LanviraEventType.Ready) {
            // awaitReady returns a Result; any failure is reported as a ready timeout, whatever
            // its cause.
            val readyState = handler.awaitReady();
            if (readyState.exceptionOrNull() != null) {
                handler.printErrorLog("Webview ready state failure while performing ${request.event} request.");
                return IFrameResponse.Error("ready_request_timed_out", "The lanvira ready request timed out.")
            }
        }

        // Serialize the request - if it can't be serialized, return an error
        val serializedRequest = try {
            // The generic request needs its payload serializer passed explicitly; an encoding
            // exception is logged and turned into null so the check below returns
            // request_not_serializable.
            handler.json.encodeToString(LanviraIFrameRequest.serializer(RpcRequestData.serializer()), request)
        } catch (e: Exception) {
            handler.printErrorLog("Error encoding iframe request: $e")
            null
        }

        if (serializedRequest == null) {
            handler.printErrorLog("Couldn't serialize iframe request for ${request.event} request.");
            return IFrameResponse.Error("request_not_serializable", "The lanvira IFrame request type is not serializable.")
        }

        // Requests that themselves set or clear the MFA token, or that ask for readiness, skip the
        // sync; every other event pushes the given token to the iframe before sending.
        val shouldSkipSyncMfaToken = (request.event == LanviraEventType.SetMfaToken) || (request.event == LanviraEventType.ClearMfa) || (request.event == LanviraEventType.Ready);
        if (!shouldSkipSyncMfaToken) {
            handler.syncMfaTokenToIframe(mfaToken);
        }

        // Create a channel to send the request to the webview, and receive the response from the webview handler
        return try {
            // The timeout covers registering the channel, dispatching, waiting and decoding; on
            // expiry the TimeoutCancellationException is caught outside the block and becomes
            // request_timed_out.
            withTimeout(timeout) {
                val channel = Channel<String>();
                // Registered before dispatch, so the channel already sits in the handler's map
                // under this request id when a reply can come back; a default Channel has no
                // buffer, so a sender suspends until receive below takes the message.
                handler.requestToStringResponseChannelMap.put(request.id, channel);

                // Only the dispatch runs under Dispatchers.Main; afterwards the coroutine
                // continues on its previous dispatcher to wait for the reply.
                withContext(Dispatchers.Main) {
                    // Send the request to the webview
                    DispatchMessageEvent(serializedRequest, handler)();
                }

                val message = channel.receive();

                handler.printLog("Received webview result! $message");
                // A reply that is not JSON, not an object, or does not fit the chosen response
                // shape throws here and is reported as response_not_deserializable.
                try {
                    // Any message with a top-level "error" field is parsed as an error response; all
                    // others as a Solana sign-message result.
                    if (handler.json.parseToJsonElement(message).jsonObject.containsKey("error")) {
                        val responseDeserialized = handler.json.decodeFromString(LanviraIFrameErrorResponse.serializer(), message);
                        handler.printErrorLog("Error received in post message! $responseDeserialized");
                        IFrameResponse.Error(
                            type = responseDeserialized.error.type,
                            message = responseDeserialized.error.message
                        )
                    } else {
                        val responseDeserialized =
                            handler.json.decodeFromString(
                                LanviraIFrameSuccessResponse.WalletRpcResponse.serializer(SolanaSignMessageResponseData.serializer()),
                                message
                            );
                        handler.printLog("Success received in post message! $responseDeserialized");
                        IFrameResponse.Success(responseDeserialized)
                    }
                } catch (e: Exception) {
                    handler.printErrorLog("We don't support the response type structure in the received message! Message: $message.\nError: ${e.message}")
                    IFrameResponse.Error("response_not_deserializable", "The iFrame response couldn't be deserialized")
                }
            }
        } catch (e: TimeoutCancellationException) {
            IFrameResponse.Error("request_timed_out", "The lanvira IFrame request timed out.")
        }
    }
}
