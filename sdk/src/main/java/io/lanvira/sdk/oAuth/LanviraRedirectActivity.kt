/*
 * Runs one OAuth sign-in in its own activity and reports at most one outcome to
 * OAuthDataManager.handleCustomTabResult before finishing. onCreate reads the url and useWebView
 * extras and either opens a Custom Tab through an activity result launcher or hosts an in-app
 * WebView. Success arrives as a redirect URI in onNewIntent, or in WebView mode as a navigation
 * carrying lanvira_oauth_code. Cancellation arrives when the Custom Tab returns without a redirect,
 * or when the WebView activity is destroyed. Every path goes through completeOAuthFlow, and its
 * isOAuthCompleted flag lets only the first result through.
 */
package io.lanvira.sdk.oAuth

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.net.toUri
import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.oAuth.OAuthDataManager
import java.util.Locale

class LanviraRedirectActivity : ComponentActivity() {

    private var webView: WebView? = null
    /**
     * Set by the first call to completeOAuthFlow. Once it is true, every later success, failure or
     * cancel signal is dropped, so a redirect and the tab closing cannot both report.
     */
    private var isOAuthCompleted = false
    private lateinit var customTabLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Register for activity result callback
        customTabLauncher =
            registerForActivityResult(
                ActivityResultContracts.StartActivityForResult(),
            ) {
                // Check if the activity is still valid before processing the result
                window.decorView.post {
                    if (!isOAuthCompleted && !isFinishing) {
                        Log.d(
                            "LanviraRedirectActivity",
                            "Chrome tab closed by user without completing OAuth",
                        )
                        completeOAuthFlow(Result.failure(AuthenticationException("OAuth flow cancelled by user")))
                    }
                }
            }

        val url = intent.getStringExtra("url")

        // Without a URL there is nothing to open, so the flow fails at once and the launcher
        // registered above is never used.
        if (url == null) {
            completeOAuthFlow(Result.failure(AuthenticationException("OAuth URL not provided")))
            return
        }

        // Check if we should use WebView (for Telegram)
        val useWebView = intent.getBooleanExtra("useWebView", false)

        if (useWebView) {
            launchWebView(url)
        } else {
            // Launch custom tab for standard OAuth providers
            launchCustomTab(url)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents without data are ignored. The full redirect URI, query string included, is
        // passed on as the success value.
        intent.data?.let { redirectUri ->
            Log.d("LanviraRedirectActivity", "Received OAuth redirect: $redirectUri")
            completeOAuthFlow(Result.success(redirectUri.toString()))
        }
    }

    override fun onResume() {
        super.onResume()
        // Resume WebView when activity resumes if it exists
        webView?.let {
            it.onResume()
            it.resumeTimers()
        }
    }

    override fun onPause() {
        super.onPause()
        // Pause WebView when activity pauses if it exists
        webView?.onPause()
    }

    override fun onDestroy() {
        // If the WebView flow is torn down before completion, notify failure
        if (!isOAuthCompleted && webView != null) {
            completeOAuthFlow(Result.failure(AuthenticationException("OAuth flow cancelled by user")))
        }
        // Clean up WebView
        webView?.destroy()
        webView = null
        super.onDestroy()
    }

    private fun completeOAuthFlow(result: Result<String>) {
        if (!isOAuthCompleted) {
            isOAuthCompleted = true
            OAuthDataManager.handleCustomTabResult(result)
            finish()
        }
    }

    private fun launchCustomTab(url: String) {
        try {
            val customTabsIntent =
                CustomTabsIntent
                    .Builder()
                    .setShowTitle(true)
                    .build()

            // Set the data URI in the intent
            customTabsIntent.intent.apply {
                data = url.toUri()
            }

            // Launch the Chrome tab using the registered activity result launcher
            customTabLauncher.launch(customTabsIntent.intent)

            // Log for debugging
            Log.d("LanviraRedirectActivity", "Chrome Custom Tab launched with registerForActivityResult")
        } catch (e: Exception) {
            Log.e("LanviraRedirectActivity", "Failed to launch Chrome Custom Tab", e)
            // A launch failure, such as no app able to show the tab, becomes the failure result,
            // so the waiting caller still gets an outcome.
            completeOAuthFlow(Result.failure(e))
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun launchWebView(url: String) {
        try {
            webView = WebView(this)

            webView?.apply {
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    allowFileAccess = false
                    allowContentAccess = false
                }

                webViewClient =
                    object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(
                            view: WebView,
                            request: WebResourceRequest,
                        ): Boolean = handleWebViewUrl(request.url)
                    }

                setContentView(this)
                loadUrl(url)
            }
        } catch (e: Exception) {
            completeOAuthFlow(Result.failure(e))
        }
    }

    private fun handleWebViewUrl(uri: Uri): Boolean {
        // Check if it's a deep link (tg://)
        when (uri.scheme?.lowercase(Locale.ROOT) ?: return false) {
            "http", "https" -> return false // Let WebView handle normally

            "tg", "tgapp" -> {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    // The new-task flag opens the Telegram app in its own task. The branch returns
                    // true whether or not any app accepted the link.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                } catch (e: Exception) {
                    // If no app can handle it, just ignore
                }
                return true // Don't load the URL in the WebView
            }

            else -> {
                val code = if (uri.isHierarchical) uri.getQueryParameter("lanvira_oauth_code") else null
                if (code != null) {
                    // We have an authorization code, complete the flow
                    completeOAuthFlow(Result.success(uri.toString()))
                }

                return true // Don't load the URL in the WebView
            }
        }
    }
}
