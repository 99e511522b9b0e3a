/*
 * Sends one iframe request through the web view and suspends until its reply arrives or the
 * timeout elapses, turning every outcome into an IFrameResponse. Every event except Ready first
 * waits for the handler's ready state. The request is then serialized, and for most events the MFA
 * token is synced to the iframe. A channel stored in the handler's map under the request id is
 * where the reply string is expected. Dispatch runs on the main thread, and the reply is decoded
 * into an error or a wallet RPC success.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.TimeoutCancellationException
import kotlin.time.Duration
import kotlinx.serialization.json.jsonObject

internal class RpcRequestSender(
    private val request: LanviraIFrameRequest<RpcRequestData>,
    private val handler: RealWebViewHandler,
    private val timeout: Duration
) {
    suspend operator fun invoke(mfaToken: String?): IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<String>> {
        // Any failure from awaitReady is reported as ready_request_timed_out, whatever its actual
        // cause.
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
        // Encoding failures are logged and turned into null, so the check below returns
        // request_not_serializable instead of throwing.
        val serialized = try {
            handler.json.encodeToString(LanviraIFrameRequest.serializer(RpcRequestData.serializer()), request)
        } catch(e: Exception) {
            handler.printErrorLog("Error encoding iframe request: $e")
            null
        }

        if (serialized == null) {
            handler.printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
            return IFrameResponse.Error(
                type = "request_not_serializable",
                message = "The lanvira IFrame request type is not serializable.",
            )
        }
        // SetMfaToken, ClearMfa and Ready skip the token sync; every other event syncs it, even
        // when mfaToken is null.
        val skipMfaToken = request.event == LanviraEventType.SetMfaToken || request.event == LanviraEventType.ClearMfa ||
                request.event == LanviraEventType.Ready
        if (!skipMfaToken) {
            handler.syncMfaTokenToIframe(mfaToken)
        }
        return try {
            // The timeout bounds only channel registration, dispatch and the wait for the reply;
            // the ready wait and the token sync above run outside it.
            withTimeout(timeout) {
                // The channel is registered before dispatch so that a reply arriving immediately
                // can be delivered. It is a rendezvous channel, so receive suspends until a sender
                // hands over a value.
                val channel = Channel<String>()
                handler.requestToStringResponseChannelMap[request.id] = channel
                withContext(Dispatchers.Main) {
                    JsDispatchAction(serialized, handler).invoke()
                }
                val result = channel.receive()
                handler.printLog("Received webview result! $result")

                // A reply that is not a JSON object, or that fails to decode into either shape,
                // becomes response_not_deserializable.
                try {
                    // Any reply with a top-level "error" field is decoded as
                    // LanviraIFrameErrorResponse.
                    if (handler.json.parseToJsonElement(result).jsonObject.containsKey("error")) {
                        val error = handler.json.decodeFromString<LanviraIFrameErrorResponse>(result)
                        handler.printErrorLog("Error received in post message! $error")
                        IFrameResponse.Error(type = error.error.type, message = error.error.message)
                    } else {
                        val success = handler.json.decodeFromString<LanviraIFrameSuccessResponse.WalletRpcResponse<String>>(result)
                        handler.printLog("Success received in post message! $success")
                        IFrameResponse.Success(success)
                    }
                } catch (e: Exception) {
                    handler.printErrorLog("We don't support the response type structure in the received message! Message: $result.\nError: ${e.message}")
                    IFrameResponse.Error(type = "response_not_deserializable", message = "The iFrame response couldn't be deserialized")
                }
            }
        } catch (e: TimeoutCancellationException) {
            IFrameResponse.Error("request_timed_out", "The lanvira IFrame request timed out.")
        }
    }
}
