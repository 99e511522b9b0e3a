/*
 * Lets WebView JavaScript call postMessage, which hands each string to the callback off the main
 * thread.
 */
package io.lanvira.sdk.webview

import android.webkit.JavascriptInterface

class LanviraJavascriptInterface(private val onMessageReceived: (String) -> Unit) {
    @JavascriptInterface
    fun postMessage(message: String) {
        onMessageReceived(message)
    }
}
