package io.lanvira.sdk.webview

import android.webkit.ValueCallback

/**
 * [ValueCallback] that logs the [String] value returned by evaluated JavaScript.
 */
internal class EvaluateJavascriptCallback(
    private val handler: RealWebViewHandler
) : ValueCallback<String> {
    /**
     * Only logs; the script result never affects the request, whose reply arrives through the
     * response channel.
     */
    override fun onReceiveValue(receivedValue: String) {
        handler.printLog(
            "Performed lanvira i frame request" +
                " received value: ${receivedValue}"
        )
    }
}
