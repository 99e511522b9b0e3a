/*
 * Sends one serialized request into the webview, suspends for its reply string, then maps that
 * string to a typed result. An error field, an R body or a parse failure each become an
 * IFrameResponse.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.jsonObject

@Suppress("TooGenericExceptionCaught")
internal suspend inline fun <reified R : LanviraIFrameSuccessResponse> RealWebViewHandler.awaitWebViewResponse(
    request: LanviraIFrameRequest<*>,
    serializedRequest: String,
): IFrameResponse<R> {
    val responseChannel = Channel<String>()
    // Registered before dispatch so that a reply which comes back at once already finds this
    // channel under request.id.
    this.requestToStringResponseChannelMap[request.id] = responseChannel

    withContext(Dispatchers.Main) {
        DispatchWebViewEvent(serializedRequest, this@awaitWebViewResponse).dispatch()
    }

    // The channel has no buffer, so this suspends until a reply is sent. It stays outside the try,
    // so a cancellation from a caller's timeout is not turned into a deserialization error.
    val webviewResult = responseChannel.receive()
    printLog("Received webview result! $webviewResult")

    // Input that is not a JSON object, for example an array, makes jsonObject throw and ends in
    // the catch below as response_not_deserializable.
    return try {
        // Any reply with a top-level "error" field is decoded as an error response.
        if (json.parseToJsonElement(webviewResult).jsonObject.containsKey("error")) {
            val errorResponse =
                json.decodeFromString(
                    LanviraIFrameErrorResponse.serializer(),
                    webviewResult,
                )
            printErrorLog("Error received in post message! $errorResponse")
            IFrameResponse.Error(
                errorResponse.error.type,
                errorResponse.error.message,
            )
        } else {
            val successResponse =
                json.decodeFromString<R>(webviewResult)
            printLog("Success received in post message! $successResponse")
            IFrameResponse.Success(successResponse)
        }
    } catch (e: Exception) {
        val errorMessage =
            "We don't support the response type structure in the received message! " +
                "Message: $webviewResult.\n" +
                "Error: ${e.message}"
        printErrorLog(errorMessage)
        IFrameResponse.Error(
            "response_not_deserializable",
            "The iFrame response couldn't be deserialized",
        )
    }
}
