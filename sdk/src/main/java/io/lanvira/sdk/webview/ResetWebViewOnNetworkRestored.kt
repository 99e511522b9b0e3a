/*
 * Replaces the WebView with a freshly configured one when the network returns, then loads the page
 * again. Nothing happens if no WebView exists yet.
 */
package io.lanvira.sdk.webview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RealWebViewHandler.resetWebViewOnNetworkRestored() {
    // Skip reset if webview hasn't been needed yet
    if (webView == null) {
        printInternalLog("Network restored but webview not yet needed, skipping reload.")
        return
    }
    printLog("Network restored, resetting webview.")
    // Reset ready state
    webViewState.setReady(false)
    // Create a fresh webview in place of the old one
    val newWebView = withContext(Dispatchers.Main.immediate) {
        val newWv = createAndConfigureWebView()
        webView = newWv
        newWv
    }
    // Load the url on the new webview
    loadWebViewUrl(newWebView)
}
