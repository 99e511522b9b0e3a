/*
 * Robolectric tests of OAuth login: the login runs on an IO coroutine while the test plays the
 * provider through OAuthProviderStandIn, or drives the LanviraRedirectActivity's WebView for
 * Telegram. They check that success sets Authenticated, that the user id follows the provider
 * account, that Telegram links leave the WebView, and that cancelled, incomplete or forged flows
 * fail with specific messages.
 */
package io.lanvira.sdk

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import io.lanvira.auth.AuthState
import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.oAuth.OAuthProvider
import io.lanvira.host.OAuthProviderStandIn
import io.lanvira.sdk.oAuth.LanviraRedirectActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OAuthLoginTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Starts the login off the main thread; returns once the SDK has started its redirect activity. */
    private fun startLogin(lanvira: Lanvira, provider: OAuthProvider): Deferred<Result<LanviraUser>> {
        // Login suspends until the redirect completes, so it runs on IO; the loop idles the main
        // looper so the SDK's startActivity can run, peeking without consuming the intent, and
        // gives up after ten seconds.
        val login = CoroutineScope(Dispatchers.IO).async { lanvira.oAuth.login(provider, "lanvira-test") }
        val deadline = System.currentTimeMillis() + 10_000
        while (shadowOf(app).peekNextStartedActivity() == null) {
            check(System.currentTimeMillis() < deadline) { "The SDK started no activity" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return login
    }

    private fun customTabLogin(lanvira: Lanvira = initLanvira(), redirect: (String) -> String = OAuthProviderStandIn::redirectFor): Result<LanviraUser> {
        val login = startLogin(lanvira, OAuthProvider.Google)
        // Google takes the custom tab path; redirect builds the URL sent back to the app, letting
        // tests swap in a forged one.
        OAuthProviderStandIn.completeCustomTabSignIn(app, redirect = redirect)
        return runSdk { login.await() }
    }

    private fun webViewOf(intent: Intent) = Robolectric.buildActivity(LanviraRedirectActivity::class.java, intent).setup().let {
        it to (it.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView)
    }

    /**
     * Calls the WebViewClient directly with a main-frame GET request; true means the client took
     * over the URL instead of loading it.
     */
    private fun navigate(webView: WebView, url: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(
        webView,
        object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        },
    )

    /** Runs a login that [drive] spoils; checks it fails with an AuthenticationException and leaves the app signed out. */
    private fun failure(provider: OAuthProvider = OAuthProvider.Google, drive: () -> Unit): String? {
        val lanvira = initLanvira()
        val login = startLogin(lanvira, provider)
        drive()
        // runSdk waits for the login result after drive has acted on the already started activity.
        val error = runSdk { login.await() }.exceptionOrNull()
        assertTrue("$error", error is AuthenticationException)
        assertEquals(AuthState.Unauthenticated, runSdk { lanvira.getAuthState() })
        return error?.message
    }

    private fun forged(param: String): (String) -> String =
        { url -> OAuthProviderStandIn.redirectFor(url.replace(Regex("\\b$param=[^&]*"), "$param=forged")) }

    @Test
    fun customTabLoginAuthenticatesTheProviderAccount() {
        val lanvira = initLanvira()
        val user = customTabLogin(lanvira).getOrThrow()
        assertEquals(AuthState.Authenticated(user), runSdk { lanvira.getAuthState() })
        // The same provider account yields the same user id, a changed subject yields another, and
        // finally resets the subject for later tests.
        assertEquals(user.id, customTabLogin().getOrThrow().id)
        OAuthProviderStandIn.signedInSubject = "bob@example.com"
        try {
            assertNotEquals(user.id, customTabLogin().getOrThrow().id)
        } finally {
            OAuthProviderStandIn.signedInSubject = "alice@example.com"
        }
    }

    @Test
    fun telegramSignsInInAWebViewAndHandsTelegramLinksToTheApp() {
        val lanvira = initLanvira()
        val login = startLogin(lanvira, OAuthProvider.Telegram)
        // nextStartedActivity consumes the intent startLogin only peeked; the useWebView extra
        // marks the Telegram flow.
        val intent = shadowOf(app).nextStartedActivity
        assertTrue(intent.getBooleanExtra("useWebView", false))
        val (controller, webView) = webViewOf(intent)
        val authorizeUrl = shadowOf(webView).lastLoadedUrl
        // An https page stays in the WebView, while a tg link goes to the app as an ACTION_VIEW
        // intent and leaves the loaded URL unchanged.
        assertFalse(navigate(webView, "https://oauth.telegram.example/confirm"))
        assertTrue(navigate(webView, "tg://resolve?domain=lanvira_bot"))
        val telegram = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "tg", telegram.action to telegram.data?.scheme)
        assertEquals(authorizeUrl, shadowOf(webView).lastLoadedUrl)
        // Other non-web schemes are intercepted too; the redirect built from the authorize URL
        // completes the login.
        assertTrue(navigate(webView, "mailto:support@example.com"))
        assertTrue(navigate(webView, OAuthProviderStandIn.redirectFor(authorizeUrl)))
        val user = runSdk { login.await() }.getOrThrow()
        assertEquals(AuthState.Authenticated(user), lanvira.authState.value)
    }

    @Test
    fun abandonedFlowsFailWithTheirMessages() {
        val cancelled = "OAuth flow cancelled by user"
        // Cancelling the custom tab and destroying the WebView activity give the same cancellation
        // message; an activity started without its url extra fails with its own.
        assertEquals(cancelled, failure { OAuthProviderStandIn.completeCustomTabSignIn(app, cancel = true) })
        assertEquals(cancelled, failure(OAuthProvider.Telegram) { webViewOf(shadowOf(app).nextStartedActivity).first.pause().stop().destroy() })
        assertEquals("OAuth URL not provided", failure {
            Robolectric.buildActivity(LanviraRedirectActivity::class.java, shadowOf(app).nextStartedActivity.apply { removeExtra("url") }).setup()
        })
    }

    @Test
    fun forgedRedirectsAreRefused() {
        // Changing state or code_challenge makes the redirect fail verification with the matching
        // message.
        assertEquals("OAuth state does not match", failure { OAuthProviderStandIn.completeCustomTabSignIn(app, redirect = forged("state")) })
        assertEquals(
            "OAuth code verifier does not match the challenge",
            failure { OAuthProviderStandIn.completeCustomTabSignIn(app, redirect = forged("code_challenge")) },
        )
    }
}
