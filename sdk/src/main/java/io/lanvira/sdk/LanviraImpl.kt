/*
 * LanviraImpl turns a LanviraConfig into a working SDK instance. It picks the staging or
 * production environment from the app id, builds the platform handlers, and passes them all into
 * LanviraCoreComponent. It then exposes that component's auth and MFA objects through the Lanvira
 * interface. Kotlin runs property initializers and the init block in textual order, so each
 * handler exists before coreComponent uses it, and coreComponent exists before auth reads from it.
 * The web view handler gets its auth and MFA managers only afterwards, through lazy references
 * that the init block attaches.
 */
package io.lanvira.sdk

import android.content.Context
import io.lanvira.analytics.AnalyticsEvent
import io.lanvira.auth.AuthState
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.customAuth.LoginWithCustomAuth
import io.lanvira.auth.email.LoginWithEmail
import io.lanvira.auth.mfa.LanviraMfa
import io.lanvira.auth.oAuth.LoginWithOAuth
import io.lanvira.auth.passkey.LoginWithPasskey
import io.lanvira.auth.siwe.LoginWithSiwe
import io.lanvira.auth.siws.LoginWithSiws
import io.lanvira.auth.sms.LoginWithSms
import io.lanvira.network.LanviraEnvironment
import io.lanvira.sdk.di.LanviraCoreComponent
import io.lanvira.sdk.internal.LanviraInternal
import io.lanvira.sdk.network.RealNetworkStateManager
import io.lanvira.sdk.oAuth.RealOAuthHandler
import io.lanvira.sdk.oAuth.RealPKCEHelper
import io.lanvira.sdk.passkey.RealPasskeyHandler
import io.lanvira.sdk.webview.RealWebViewHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// App ids that run against the staging environment
private val stagingAppIds: Set<String> =
    setOf(
        "staging-app-id-01",
        "staging-app-id-02",
        "staging-app-id-03",
        "staging-app-id-04",
        "staging-app-id-05",
        "staging-app-id-06",
        "staging-app-id-07",
        "staging-app-id-08",
        "staging-app-id-09",
        "staging-app-id-10",
        "staging-app-id-11",
        "staging-app-id-12",
        "staging-app-id-13",
        "<STAGING_APP_ID_1>",
        "<STAGING_APP_ID_2>",
    )

/**
 * Implementation of the [Lanvira] interface that handles SDK initialization and state management.
 */
class LanviraImpl(
    context: Context,
    config: LanviraConfig,
) : Lanvira {
    // SupervisorJob keeps one failing child coroutine from cancelling the others in this scope.
    // Main.immediate runs launched work at once, without re-dispatching, when the caller is
    // already on the main thread.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // The match is exact set membership, so "staging-app-id-03" selects Staging, and any other id,
    // including a near-miss such as "staging-app-id-3", falls through to Production.
    private val lanviraEnvironment =
        if (config.appId in stagingAppIds) {
            LanviraEnvironment.Staging
        } else {
            LanviraEnvironment.Production
        }

    // Inject real implementations for all platform-specific handlers
    override val networkStateManager = RealNetworkStateManager(context, config.logLevel)

    // Receives the networkStateManager declared just above, which is already initialized because
    // property initializers run top to bottom.
    private val webViewHandler =
        RealWebViewHandler(
            context = context,
            lanviraEnvironment = lanviraEnvironment,
            appId = config.appId,
            appClientId = config.appClientId,
            logLevel = config.logLevel,
            networkStateManager = networkStateManager,
        )

    private val passkeyHandler =
        RealPasskeyHandler(
            context = context,
        )

    private val pkceHelper = RealPKCEHelper()

    private val oAuthHandler = RealOAuthHandler(context)

    private val lanviraInternalSettings = LanviraInternal.internalSettings

    // The same handler instances are handed to the core component, so the handlers used here and
    // the ones the core component uses are the same objects.
    private val coreComponent =
        LanviraCoreComponent.create(
            context = context,
            appId = config.appId,
            clientId = config.appClientId,
            logLevel = config.logLevel,
            packageName = context.packageName,
            // Provide real implementations
            webViewHandler = webViewHandler,
            passkeyCredentialManager = passkeyHandler,
            environment = lanviraEnvironment,
            lanviraInternalSettings = lanviraInternalSettings,
            networkStateManager = networkStateManager,
            pkceHelper = pkceHelper,
            oAuthHandler = oAuthHandler,
            mfaConfig = config.mfaConfig,
            disableAutomaticMigration = config.disableAutomaticMigration,
        )

    private val auth = coreComponent.kmpComponent.lanviraAuth

    // These values are read once during construction and keep pointing at the auth object's own
    // instances from then on.
    override val authState: StateFlow<AuthState> = auth.authStateUpdates
    override val sms: LoginWithSms = auth.sms
    override val email: LoginWithEmail = auth.email
    override val customAuth: LoginWithCustomAuth = auth.customAuth
    override val siwe: LoginWithSiwe = auth.siwe
    override val siws: LoginWithSiws = auth.siws
    override val oAuth: LoginWithOAuth = auth.oAuth
    override val passkey: LoginWithPasskey = auth.passkey
    override val mfa: LanviraMfa = coreComponent.kmpComponent.lanviraMfa

    @Deprecated(
        "It's no longer required to check ready state prior to checking the user's AuthState anymore." +
            " Instead, users should use \"suspend fun getAuthState(): AuthState\"",
    )
    override val isReady: Boolean
        get() = auth.isReady()

    // Reads the user synchronously from auth. Unlike getUser(), it does not first ask for the
    // current auth state.
    override val user: LanviraUser?
        get() = auth.getUser()

    override suspend fun getAuthState(): AuthState {
        return auth.getAuthState()
    }

    // Derives the user from getAuthState(): an Authenticated state yields its user, and every
    // other state yields null.
    override suspend fun getUser(): LanviraUser? {
        val authState = getAuthState()
        return if (authState is AuthState.Authenticated) {
            authState.user
        } else {
            null
        }
    }

    override suspend fun awaitReady() {
        auth.awaitInitializationComplete()
    }

    override suspend fun hasPersistedAuthCredentials(): Boolean = auth.hasPersistedAuthCredentials()

    override suspend fun onNetworkRestored() {
        auth.onNetworkRestored()
    }

    override suspend fun logout() {
        auth.logout()
    }

    // This block is placed after all the property declarations, so customAuth, webViewHandler and
    // coreComponent are already set when it runs.
    init {
        // Configure custom auth if provided
        if (config.customAuthConfig != null) {
            // The token provider is assigned only when the config supplies a custom auth config.
            // Otherwise customAuth keeps whatever provider it already has.
            customAuth.tokenProvider = config.customAuthConfig.tokenProvider
        }

        logSdkInitializeEvent()

        // Setup webViewHandler with auth managers
        webViewHandler.lazyInternalAuthManager = lazy { coreComponent.kmpComponent.internalAuthManager }
        // As with the line above, the lazy wrapper delays reading the manager from the core
        // component until the web view handler first uses it.
        webViewHandler.lazyMfaManager = lazy { coreComponent.kmpComponent.mfaManager }
    }

    private fun logSdkInitializeEvent() {
        // The event is logged in a fire-and-forget coroutine, so the constructor returns without
        // waiting for the analytics manager.
        scope.launch {
            val analyticsManager = coreComponent.kmpComponent.analyticsManager
            analyticsManager.logEvent(AnalyticsEvent.SdkInitialize)
        }
    }
}
