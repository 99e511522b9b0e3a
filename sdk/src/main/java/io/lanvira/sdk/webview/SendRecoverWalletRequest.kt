package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject

/**
 * Dispatches a [serializedRequest] (derived from the provided [request]) into the webview
 * and returns with a response.
 *
 * @param request Request with which the iFrame request is performed.
 * @param serializedRequest JSON encoded [request].
 *
 * @return Webview response with which we can evaluate whether or not the request
 * was successful.
 */
internal suspend fun RealWebViewHandler.sendRecoverWalletRequest(
    request: LanviraIFrameRequest<*>,
    serializedRequest: String
): IFrameResponse<out LanviraIFrameSuccessResponse.RecoverWalletResponse> {
    /* Add message (request) id to map so that we can listen for a response. */
    // Rendezvous channel: the receive below suspends until the message handler sends the reply for
    // this request id.
    val responseChannel = Channel<String>()
    // Registered before dispatching, so a reply that arrives right away already finds its channel.
    requestToStringResponseChannelMap.put(request.id, responseChannel)

    /* Dispatch the window event with the serialized request (data field in message). */
    withContext(Dispatchers.Main) {
        // Wrapped in Dispatchers.Main because WebView.evaluateJavascript must be called on the
        // main thread.
        dispatchRequestEvent(
            request = request,
            serializedRequest = serializedRequest
        )
    }

    // This call sets no timeout of its own; without one from the caller it waits until a reply is
    // sent for this id.
    val webViewResult = responseChannel.receive()
    printLog("Received webview result! $webViewResult")
    return try {
        if (json.parseToJsonElement(webViewResult).jsonObject.containsKey("error")) {
            val errorResponse =
                json.decodeFromString<LanviraIFrameErrorResponse>(
                    string = webViewResult,
                    deserializer = LanviraIFrameErrorResponse.serializer()
                )
            printErrorLog("Error received in post message! $errorResponse")
            IFrameResponse.Error(
                type = errorResponse.error.type,
                message = errorResponse.error.message
            )
        } else {
            // Decoded as RecoverWalletResponse, so the Success type here differs from the
            // ready response used by sendRequestAndAwaitResponse.
            val successResponse =
                json.decodeFromString<LanviraIFrameSuccessResponse.RecoverWalletResponse>(
                    string = webViewResult,
                    deserializer =
                        LanviraIFrameSuccessResponse.RecoverWalletResponse
                            .serializer()
                )
            printLog("Success received in post message! $successResponse")
            IFrameResponse.Success(successResponse)
        }
    } catch (error: Exception) {
        printErrorLog(
            "We don't support the response type structure in the received message!" +
                " Message: $webViewResult.\nError: ${error.message}"
        )
        // Covers both decoders, so a malformed reply becomes an Error result instead of an
        // exception.
        IFrameResponse.Error(
            type = "response_not_deserializable",
            message = "The iFrame response couldn't be deserialized"
        )
    }
}
