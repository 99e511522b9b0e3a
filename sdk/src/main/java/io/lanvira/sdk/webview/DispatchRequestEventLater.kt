/*
 * Builds the same message event as the immediate dispatch and evaluates it in the WebView, passing
 * DispatchEventCallback as the result callback.
 */
package io.lanvira.sdk.webview

// Build JS code to dispatch message event
internal suspend fun RealWebViewHandler.dispatchRequestEventLater(
    serializedRequest: String,
) {
    // Inserted unquoted, so serializedRequest must already be a JS expression.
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
