/*
 * Registers a channel under the request id, dispatches the serialized request into the WebView on
 * the main thread, then suspends until one string arrives on that channel and decodes it as an
 * error or success response.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import io.lanvira.wallet.webview.SolanaSignTransactionResponseData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject

internal class WebViewResponseAwaiter(
    private val handler: RealWebViewHandler,
    private val request: LanviraIFrameRequest<RpcRequestData>,
    private val serializedRequest: String,
) {
    suspend fun await(): IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignTransactionResponseData>> {
        val responseChannel = Channel<String>()
        // The channel is registered before dispatch, so it already exists under request.id when
        // the event fires.
        handler.requestToStringResponseChannelMap[request.id] = responseChannel

        // WebView calls must run on the main thread, so only the dispatch switches there, and
        // receive below resumes on the caller's context.
        withContext(Dispatchers.Main) {
            DispatchWebViewEvent(serializedRequest = serializedRequest, handler = handler).dispatch()
        }

        // The channel has no buffer, so receive suspends until a sender hands over a value, and it
        // is cancelled when the caller's timeout expires.
        val result = responseChannel.receive()
        handler.printLog("Received webview result! $result")

        return try {
            // A top-level error key selects the error shape, and any parse or decode failure,
            // including a non-object result, ends in response_not_deserializable.
            if (handler.json.parseToJsonElement(result).jsonObject.containsKey("error")) {
                val error = handler.json.decodeFromString(LanviraIFrameErrorResponse.serializer(), result)
                handler.printErrorLog("Error received in post message! $error")

                IFrameResponse.Error(error.error.type, error.error.message)
            } else {
                val success =
                    handler.json.decodeFromString(
                        LanviraIFrameSuccessResponse.WalletRpcResponse.serializer(
                            SolanaSignTransactionResponseData.serializer(),
                        ),
                        result,
                    )
                handler.printLog("Success received in post message! $success")

                IFrameResponse.Success(success)
            }
        } catch (e: Exception) {
            handler.printErrorLog(
                "We don't support the response type structure in the received message! Message: $result.\nError: ${e.message}",
            )
            IFrameResponse.Error("response_not_deserializable", "The iFrame response couldn't be deserialized")
        }
    }
}
