/*
 * Points the given WebView at the URL built from caid.
 */
package io.lanvira.sdk.webview

import android.webkit.WebView

internal suspend fun RealWebViewHandler.loadUrlInWebView(
    webView: WebView,
    caid: String
) {
    webView.loadUrl(
        buildWebViewUrl(caid = caid)
    )
}
