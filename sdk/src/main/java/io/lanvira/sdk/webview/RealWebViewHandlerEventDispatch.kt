/*
 * Dispatches an already serialized request into the handler's webview as a message event and
 * returns without waiting for any reply.
 */
package io.lanvira.sdk.webview

import android.webkit.ValueCallback
import kotlinx.coroutines.CoroutineScope

private class RealWebViewHandlerEventDispatch(
    private val serializedRequest: String,
    private val handler: RealWebViewHandler,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val jsDispatchEvent =
            "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"
        handler.printInternalLog("Dispatching event: $jsDispatchEvent")
        // This code does not switch dispatchers, so it must be invoked on the main thread, where
        // WebView calls are allowed.
        handler.webView.evaluateJavascript(jsDispatchEvent, object : ValueCallback<String> {
            override fun onReceiveValue(receivedValue: String?) {
                handler.printLog("Performed lanvira i frame request received value: $receivedValue")
            }
        })
    }
}
