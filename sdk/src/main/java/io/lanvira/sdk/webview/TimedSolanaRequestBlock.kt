/*
 * Sends one serialized request into the WebView and waits for its reply, in the same way as
 * TimedEthereumRequestBlock. The reply is decoded into a Solana wallet success response instead. A
 * fresh channel is registered under the request id before dispatch, and the reply is read from it
 * on the calling coroutine. Every decode failure becomes a response_not_deserializable error
 * rather than an exception.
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

internal class TimedSolanaRequestBlock(
    private val handler: RealWebViewHandler,
    private val request: LanviraIFrameRequest<*>,
    private val serializedRequest: String,
) : suspend (CoroutineScope) -> IFrameResponse<LanviraIFrameSuccessResponse.CreateSolanaWalletResponse> {
    override suspend fun invoke(scope: CoroutineScope): IFrameResponse<LanviraIFrameSuccessResponse.CreateSolanaWalletResponse> {
        // A rendezvous channel: receive suspends until a sender hands over the reply string.
        val responseChannel = Channel<String>()
        handler.requestToStringResponseChannelMap[request.id] = responseChannel
        // WebView scripts must be run on the main thread, so only this step switches dispatcher.
        withContext(Dispatchers.Main) { DispatchRequestEventBlock(serializedRequest, handler)(this) }
        // The caller's withTimeout is the only bound on this wait.
        val webviewResult = responseChannel.receive()
        handler.printLog("Received webview result! $webviewResult")
        return try {
            with(handler) {
                // The check looks for a top-level "error" field in the raw reply, before
                // decoding it.
                if (json.parseToJsonElement(webviewResult).jsonObject.containsKey("error")) {
                    val errorResponse = json.decodeFromString<LanviraIFrameErrorResponse>(webviewResult)
                    printErrorLog("Error received in post message! $errorResponse")
                    IFrameResponse.Error(
                        type = errorResponse.error.type,
                        message = errorResponse.error.message,
                    )
                } else {
                    // Any reply without a top-level error key is taken to be a Solana success
                    // payload; a mismatched shape throws and falls into the catch.
                    val successResponse = json.decodeFromString<LanviraIFrameSuccessResponse.CreateSolanaWalletResponse>(webviewResult)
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
