/*
 * Logs whatever result the WebView reports after evaluating injected JavaScript, without acting on
 * it.
 */
package io.lanvira.sdk.webview

import android.webkit.ValueCallback

internal class EvaluateJsCallback(
    private val handler: RealWebViewHandler,
) : ValueCallback<String> {
    /**
     * A null result appears in the log as the text null.
     */
    override fun onReceiveValue(receivedValue: String?) {
        handler.printLog("Performed lanvira i frame request received value: $receivedValue");
    }
}
