/*
 * Sends one serialized request into the WebView and suspends until the matching reply string
 * arrives. A fresh channel is stored in the handler's map under the request id before the event is
 * dispatched, so a reply that comes back at once can still be routed to it. The reply is then
 * decoded into either an error response or an Ethereum wallet success response.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject

internal class TimedEthereumRequestBlock(
    private val handler: RealWebViewHandler,
    private val request: LanviraIFrameRequest<*>,
    private val serializedRequest: String,
) : suspend (CoroutineScope) -> IFrameResponse<LanviraIFrameSuccessResponse.CreateEthereumWalletResponse> {
    override suspend fun invoke(scope: CoroutineScope): IFrameResponse<LanviraIFrameSuccessResponse.CreateEthereumWalletResponse> {
        // A Channel with no capacity argument is a rendezvous channel, so receive suspends until
        // some sender hands over a value.
        val responseChannel = Channel<String>()
        handler.requestToStringResponseChannelMap[request.id] = responseChannel
        // Android requires evaluateJavascript to run on the main thread, so only the dispatch
        // switches to Dispatchers.Main.
        withContext(Dispatchers.Main) { DispatchRequestEventBlock(serializedRequest, handler)(this) }
        // This wait has no limit of its own; the caller's withTimeout bounds it.
        val webviewResult = responseChannel.receive()
        handler.printLog("Received webview result! $webviewResult")
        return try {
            with(handler) {
                // Any reply with a top-level "error" field is decoded as an error response.
                // All other replies are decoded as a success response.
                if (json.parseToJsonElement(webviewResult).jsonObject.containsKey("error")) {
                    val errorResponse = json.decodeFromString<LanviraIFrameErrorResponse>(webviewResult)
                    printErrorLog("Error received in post message! $errorResponse")
                    // The nested error's type and message are copied into the result as they are.
                    IFrameResponse.Error(
                        type = errorResponse.error.type,
                        message = errorResponse.error.message,
                    )
                } else {
                    val successResponse = json.decodeFromString<LanviraIFrameSuccessResponse.CreateEthereumWalletResponse>(webviewResult)
                    printLog("Success received in post message! $successResponse")
                    IFrameResponse.Success(successResponse)
                }
            }
        } catch (e: Exception) {
            handler.printErrorLog("We don't support the response type structure in the received message! Message: $webviewResult.\nError: ${e.message}")
            IFrameResponse.Error(
                type = "response_not_deserializable",
                message = "The iFrame response couldn't be deserialized",
            )
        }
    }
}
