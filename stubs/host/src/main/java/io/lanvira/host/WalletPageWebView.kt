// Stand-in for the device's WebView host: a Robolectric shadow of android.webkit.WebView that finishes
// loading the hosted wallet page and lets a WalletPage (one per WebView) answer the SDK's messages.
package io.lanvira.host

import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.concurrent.Executors
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class WalletPageWebView : ShadowWebView() {
    @RealObject
    lateinit var realWebView: WebView

    /** Set once the wallet page has loaded in this WebView; a new WebView starts without one. */
    @Volatile
    private var page: WalletPage? = null

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        when {
            WALLET_PAGE.matches(url) -> onMain {
                page = WalletPage(::reply)
                webViewClient?.onPageFinished(realWebView, url)
            }
        }
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        val message = when {
            script.startsWith(POST) -> script.removePrefix(POST).removeSuffix(");")
            script.startsWith(DISPATCH) -> script.removePrefix(DISPATCH).removeSuffix("}));")
            else -> null
        }
        val current = page
        if (message != null && current != null) background.execute { current.handle(message) }
        if (callback != null) onMain { callback.onReceiveValue("null") }
    }

    /** The page's window.AndroidProxy.postMessage(reply). */
    private fun reply(message: String) {
        val proxy = getJavascriptInterface("AndroidProxy") ?: return
        proxy.javaClass.getMethod("postMessage", String::class.java).invoke(proxy, message)
    }

    private fun onMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    private companion object {
        val WALLET_PAGE = Regex("https://auth(\\.staging)?\\.wallet-host\\.example/apps/[^/]+/embedded-wallets\\?client_id=.*")
        const val POST = "window.postMessage("
        const val DISPATCH = "window.dispatchEvent(new MessageEvent('message', { data: "
        val background = Executors.newCachedThreadPool { Thread(it, "wallet-page").apply { isDaemon = true } }
    }
}
