/*
 * Injects a serialized request into the web view's page by running a script that fires a window
 * message event carrying the request as its data.
 */
package io.lanvira.sdk.webview

import android.webkit.ValueCallback

internal class JsDispatchAction(
    private val serializedRequest: String,
    private val handler: RealWebViewHandler,
) {
    /**
     * Dispatches the serialized request to the web view as a message event.
     */
    suspend operator fun invoke() {
        // The request text is spliced in as a raw JavaScript expression, so it must already be a
        // valid object literal such as JSON.
        val jsDispatchEvent = "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"
        handler.printInternalLog("Dispatching event: $jsDispatchEvent")
        // The callback only logs the script's return value; it does not carry the iframe's reply.
        handler.webView.evaluateJavascript(jsDispatchEvent, object : ValueCallback<String> {
            override fun onReceiveValue(value: String) {
                handler.printLog("Performed lanvira i frame request received value: $value")
            }
        })
    }

}
