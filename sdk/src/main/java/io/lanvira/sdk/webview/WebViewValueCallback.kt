/*
 * Logs the value that evaluateJavascript returns for the dispatch script and does nothing else
 * with it.
 */
package io.lanvira.sdk.webview

import android.webkit.ValueCallback

internal class WebViewValueCallback(
    private val handler: RealWebViewHandler,
) : ValueCallback<String> {
    override fun onReceiveValue(receivedValue: String) {
        handler.printLog("Performed lanvira i frame request received value: $receivedValue")
    }
}
