/*
 * Wraps a serialized request in a JavaScript message event and dispatches it on the WebView's
 * window, passing DispatchEventCallback as the result callback.
 */
package io.lanvira.sdk.webview

// Build JS code to dispatch message event
internal suspend fun RealWebViewHandler.dispatchRequestEvent(
    serializedRequest: String
) {
    // The request is inserted unquoted, so it must already be a valid JS expression.
    val jsDispatchEvent =
        "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"
    printInternalLog("Dispatching event: ${jsDispatchEvent}")

    getWebView().evaluateJavascript(
        jsDispatchEvent,
        DispatchEventCallback(
            webViewHandler = this
        )
    )
}
