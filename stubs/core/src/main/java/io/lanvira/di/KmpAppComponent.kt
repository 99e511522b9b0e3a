// Stand-in for the missing core library (io.lanvira.di): builds the core's objects from what the
// SDK hands in.
package io.lanvira.di

import android.content.Context
import io.lanvira.analytics.AnalyticsManager
import io.lanvira.auth.LanviraAuth
import io.lanvira.auth.customAuth.LoginWithCustomAuth
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.LanviraMfa
import io.lanvira.auth.mfa.MfaConfig
import io.lanvira.auth.mfa.MfaManager
import io.lanvira.auth.oAuth.LoginWithOAuth
import io.lanvira.auth.oAuth.OAuthHandler
import io.lanvira.auth.oAuth.PKCEHelper
import io.lanvira.auth.passkey.LoginWithPasskey
import io.lanvira.auth.passkey.PasskeyHandler
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.network.LanviraEnvironment
import io.lanvira.network.LanviraInternalSettings
import io.lanvira.network.NetworkStateManager
import io.lanvira.wallet.webview.WebViewHandler

class KmpAppComponent private constructor(
    val lanviraAuth: LanviraAuth,
    val lanviraMfa: LanviraMfa,
    val internalAuthManager: InternalAuthManager,
    val mfaManager: MfaManager,
    val analyticsManager: AnalyticsManager,
) {
    companion object {
        @Suppress("LongParameterList", "UNUSED_PARAMETER")
        fun create(
            context: Context,
            appId: String,
            clientId: String,
            logLevel: LanviraLogLevel,
            packageName: String,
            webViewHandler: WebViewHandler,
            passkeyCredentialManager: PasskeyHandler,
            environment: LanviraEnvironment,
            lanviraInternalSettings: LanviraInternalSettings?,
            networkStateManager: NetworkStateManager,
            pkceHelper: PKCEHelper,
            oAuthHandler: OAuthHandler,
            mfaConfig: MfaConfig?,
            disableAutomaticMigration: Boolean,
        ): KmpAppComponent {
            val manager = InternalAuthManager(context, appId, networkStateManager, webViewHandler, disableAutomaticMigration)
            val authBaseUrl = when (environment) {
                LanviraEnvironment.Staging -> "https://auth.staging.wallet-host.example"
                LanviraEnvironment.Production -> "https://auth.wallet-host.example"
            }
            val auth = LanviraAuth(
                manager = manager,
                customAuth = LoginWithCustomAuth(manager),
                oAuth = LoginWithOAuth(manager, authBaseUrl, clientId, pkceHelper, oAuthHandler),
                passkey = LoginWithPasskey(manager, passkeyCredentialManager),
            )
            return KmpAppComponent(auth, LanviraMfa(), manager, MfaManager(manager, mfaConfig), AnalyticsManager(appId, lanviraInternalSettings))
        }
    }
}
