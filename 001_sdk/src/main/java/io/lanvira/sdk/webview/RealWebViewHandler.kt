package io.lanvira.sdk.webview

import android.webkit.ValueCallback
import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.migration.DelegatedWallet
import io.lanvira.wallet.migration.RootWalletForDelegation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal fun EmbeddedWalletDetails.toRootWalletForDelegation(): RootWalletForDelegation =
    RootWalletForDelegation(
        address = this.address,
        chainType = this.chainType,
        imported = this.imported,
    )

internal fun EmbeddedWalletDetails.toDelegatedWallet(): DelegatedWallet =
    DelegatedWallet(
        address = this.address,
        chainType = this.chainType,
        hdWalletIndex = this.hdWalletIndex,
    )

// Dispatches the given serialized request to the webview as a message event
internal fun RealWebViewHandler.dispatchSerializedRequest(serializedRequest: String) {
    // Spliced in verbatim as the event data, so it must already be a valid JavaScript expression
    // such as a JSON object.
    val jsDispatchEvent = "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"

    printInternalLog("Dispatching event: $jsDispatchEvent")
    webView.evaluateJavascript(
        jsDispatchEvent,
        object : ValueCallback<String> {
            override fun onReceiveValue(receivedValue: String?) {
                printLog("Performed lanvira i frame request received value: $receivedValue")
            }
        },
    )
}

// Resets the webview after network is restored: marks it not ready,
// then recreates it and reloads the webview URL on the main thread.
internal suspend fun RealWebViewHandler.resetWebViewAfterNetworkRestored() {
    printLog("Network restored, resetting webview.")
    // Cleared before replacement so the webview is not reported ready while it is being rebuilt.
    webViewState.setReady(false)
    // WebView must be created and used on the main thread; immediate skips re-dispatch when
    // already there.
    withContext(Dispatchers.Main.immediate) {
        webView = createAndConfigureWebView()
        webView.loadUrl(webViewUrl)
    }
}
