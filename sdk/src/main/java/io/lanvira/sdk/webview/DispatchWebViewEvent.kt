/*
 * Builds a script that fires a window message event whose data is the serialized request as a
 * literal, logs it, and evaluates it in the WebView.
 */
package io.lanvira.sdk.webview

internal class DispatchWebViewEvent(
    private val serializedRequest: String,
    private val handler: RealWebViewHandler,
) {
    fun dispatch() {
        val jsDispatchEvent = "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"

        handler.printInternalLog("Dispatching event: $jsDispatchEvent")

        handler.webView.evaluateJavascript(jsDispatchEvent, WebViewValueCallback(handler = handler))
    }
}
