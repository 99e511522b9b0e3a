package io.lanvira.sdk.webview

internal class DispatchMessageEvent(
    private val serializedRequest: String,
    private val handler: RealWebViewHandler,
) {
    suspend operator fun invoke() {
        // Deliver the request to the page by dispatching a message event on its window
        val eventDispatchJs = "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"
        handler.printInternalLog("Dispatching event: $eventDispatchJs");
        handler.webView.evaluateJavascript(eventDispatchJs, EvaluateJsCallback(handler));
    }
}
