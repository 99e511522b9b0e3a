// Stand-in for the OAuth provider's browser sign-in (and for the system that opens the SDK's redirect
// activity and the Custom Tab under Robolectric): it turns the authorize URL the SDK opened into the
// redirect carrying a code from the sign-in server stand-in.
package io.lanvira.host

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import io.lanvira.auth.server.SignInServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object OAuthProviderStandIn {
    /** The provider account that signs in. */
    @Volatile
    var signedInSubject = "alice@example.com"

    /** The provider signs [signedInSubject] in and redirects to the app with a one-time code. */
    fun redirectFor(authorizeUrl: String): String {
        val uri = Uri.parse(authorizeUrl)
        fun param(name: String) = requireNotNull(uri.getQueryParameter(name)) { "The authorize URL lacks $name" }
        require(param("code_challenge_method") == "S256") { "Only S256 challenges are accepted" }
        return SignInServer.authorizeOAuth(
            param("provider"), signedInSubject, param("redirect_uri"), param("state"), param("code_challenge"),
        )
    }

    /**
     * Starts the activity the SDK asked for (its class is named by the intent), takes the Custom Tab
     * it opened and either delivers the provider's redirect ([redirect] of the authorize URL) to it,
     * or, with [cancel], closes the tab without one.
     */
    fun completeCustomTabSignIn(app: Application, cancel: Boolean = false, redirect: (String) -> String = ::redirectFor) {
        val intent = checkNotNull(shadowOf(app).nextStartedActivity) { "No activity was started" }
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val controller = Robolectric.buildActivity(cls, intent).setup()
        val activity = controller.get()
        val tab = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "No Custom Tab was opened" }.intent
        shadowOf(app).nextStartedActivity // Robolectric also lists the tab among started activities: the browser took it.
        if (cancel) {
            shadowOf(activity).receiveResult(tab, Activity.RESULT_CANCELED, null)
        } else {
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(redirect(tab.dataString!!))))
        }
    }
}
