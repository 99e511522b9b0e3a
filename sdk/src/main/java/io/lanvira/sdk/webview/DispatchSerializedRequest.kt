/*
 * Dispatches a serialized request to the page as a message event, passing SendRequestCallback as
 * the evaluation result callback.
 */
package io.lanvira.sdk.webview

// Build JS code to dispatch message event
internal suspend fun RealWebViewHandler.dispatchSerializedRequest(
    serializedRequest: String
) {
    // serializedRequest is inserted unquoted and must already be valid JS.
    val jsDispatchEvent =
        "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"
    printInternalLog("Dispatching event: ${jsDispatchEvent}")

    getWebView().evaluateJavascript(
        jsDispatchEvent,
        SendRequestCallback(
            webViewHandler = this
        )
    )
}
