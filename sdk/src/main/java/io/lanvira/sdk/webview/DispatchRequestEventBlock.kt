/*
 * Wraps the serialized request in a window MessageEvent script and runs it in the handler's
 * WebView; the script's return value is only logged.
 */
package io.lanvira.sdk.webview

import kotlinx.coroutines.CoroutineScope

/**
 * Encapsulates the logic for dispatching a javascript event.
 */
internal class DispatchRequestEventBlock(
    private val serializedRequest: String,
    private val handler: RealWebViewHandler,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The request is spliced in unquoted, so it must already be a valid JavaScript expression
        // such as a JSON object.
        val jsDispatchEvent = "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"
        handler.printInternalLog("Dispatching event: $jsDispatchEvent")
        handler.webView.evaluateJavascript(
            jsDispatchEvent,
        ) { receivedValue ->
            handler.printLog("Performed lanvira i frame request received value: $receivedValue")
        }
    }
}
