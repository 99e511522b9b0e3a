/*
 * Starts an OAuth sign-in by opening LanviraRedirectActivity with the authorization URL and a flag
 * that chooses WebView or Custom Tab. The call returns as soon as the activity is started. The
 * result reaches OAuthDataManager later from that activity, not as a return value of this method.
 */
package io.lanvira.sdk.oAuth

import android.content.Context
import android.content.Intent
import io.lanvira.auth.oAuth.OAuthHandler
import io.lanvira.auth.oAuth.OAuthProvider
import me.tatarka.inject.annotations.Inject

/**
 * Android platform-specific OAuth handler responsible for launching browser-based OAuth flows.
 *
 * This class serves as the actual Android implementation of the [OAuthHandler] interface,
 * providing the platform-specific functionality to launch native UI components for OAuth
 * authentication. It integrates with the Android system to present either Chrome Custom Tabs
 * or WebView-based authentication based on the OAuth provider.
 *
 * @property context Android context used for launching [LanviraRedirectActivity].
 *                   The activity is always started in a new task.
 */
@Inject
internal class RealOAuthHandler(
    private val context: Context,
) : OAuthHandler {
    /**
     * Initiates an OAuth authentication flow by launching the appropriate browser component.
     *
     * This method implements the Android-specific logic for launching OAuth flows:
     * 1. Creates an intent for [LanviraRedirectActivity], which handles provider redirects
     * 2. Passes the authorization URL as an intent extra
     * 3. Sets FLAG_ACTIVITY_NEW_TASK
     * 4. Launches the activity from the Android context
     *
     * Intent Flags:
     * - FLAG_ACTIVITY_NEW_TASK: Required when starting from application context to
     *                           create a new task stack for the OAuth activity
     *
     * @param authUrl The fully constructed OAuth authorization URL to launch
     * @param provider The specific OAuth provider being used, which determines the UI presentation:
     *                 - Telegram: Uses WebView for additional control
     *                 - All other providers: Use Chrome Custom Tabs
     *
     * @throws android.content.ActivityNotFoundException if LanviraRedirectActivity is missing
     */
    override fun launchAuthFlow(
        authUrl: String,
        provider: OAuthProvider,
    ) {
        // The extra keys url and useWebView must match the keys LanviraRedirectActivity.onCreate
        // reads, and a missing url makes that activity fail at once. For example,
        // OAuthProvider.Telegram puts useWebView true, so the activity hosts a WebView and watches
        // its navigations for the code. Every other provider puts false and gets a Custom Tab,
        // whose redirect comes back through onNewIntent.
        val intent =
            Intent(context, LanviraRedirectActivity::class.java).apply {
                // Add flags for activity task management
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                // Pass the OAuth URL to the redirect activity
                putExtra("url", authUrl)

                // Use WebView for Telegram provider, Chrome Custom Tabs for others
                putExtra("useWebView", provider == OAuthProvider.Telegram)
            }

        // Launch the activity from the Android Context
        context.startActivity(intent)
    }
}
