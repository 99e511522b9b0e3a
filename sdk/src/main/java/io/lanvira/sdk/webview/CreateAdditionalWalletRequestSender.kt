/*
 * Sends an already-serialized request to the iframe in the webview and suspends until the reply
 * for its id comes back, then decodes it as either an error or a CreateAdditionalWalletResponse.
 * It does not wait for readiness, sync an MFA token, or apply its own timeout. The caller supplies
 * both the request, used only for its id, and its serialized form.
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

internal class CreateAdditionalWalletRequestSender(
    private val handler: RealWebViewHandler,
    private val request: LanviraIFrameRequest<*>,
    private val serializedRequest: String,
) : suspend (CoroutineScope) -> IFrameResponse<out LanviraIFrameSuccessResponse.CreateAdditionalWalletResponse> {

    override suspend fun invoke(scope: CoroutineScope): IFrameResponse<out LanviraIFrameSuccessResponse.CreateAdditionalWalletResponse> {
        // Completed when the webview posts back the response for this request id
        val responseChannel = Channel<String>()
        // Registering before dispatch lets a reply keyed by request.id reach this channel even if
        // the webview answers immediately.
        handler.requestToStringResponseChannelMap[request.id] = responseChannel

        // evaluateJavascript must run on the UI thread. The serialized request is inserted
        // unquoted, so the page sees it as an object in event.data.
        withContext(Dispatchers.Main) {
            val js = "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"

            handler.printInternalLog("Dispatching event: $js")
            handler.webView.evaluateJavascript(
                js
            ) { res ->
                handler.printLog("Performed lanvira i frame request received value: $res")
            }
        }

        // receive suspends with no time limit in this method. Only cancellation of the calling
        // coroutine ends the wait without a reply.
        val response = responseChannel.receive()

        handler.printLog("Received webview result! $response")

        // A non-object reply, a malformed body, or a success shape that does not match all land in
        // the catch and become response_not_deserializable.
        return try {
            // A reply with a top-level "error" field is treated as an error response.
            if (handler.json.parseToJsonElement(response).jsonObject.containsKey("error")) {
                val errorResponse =
                    handler.json.decodeFromString<LanviraIFrameErrorResponse>(response).apply {
                        handler.printErrorLog("Error received in post message! $this")
                    }
                IFrameResponse.Error<LanviraIFrameSuccessResponse.CreateAdditionalWalletResponse>(
                    type = errorResponse.error.type,
                    message = errorResponse.error.message
                )
            } else {
                val successResponse =
                    handler.json.decodeFromString<LanviraIFrameSuccessResponse.CreateAdditionalWalletResponse>(
                        response
                    ).apply {
                        handler.printLog("Success received in post message! $this")
                    }
                IFrameResponse.Success(successResponse)
            }
        } catch (error: Exception) {
            handler.printErrorLog("We don't support the response type structure in the received message! Message: $response.\nError: ${error.message}")
            IFrameResponse.Error<LanviraIFrameSuccessResponse.CreateAdditionalWalletResponse>(
                type = "response_not_deserializable",
                message = "The iFrame response couldn't be deserialized"
            )
        }
    }
}
