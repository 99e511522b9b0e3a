/*
 * Declares the kotlin-inject component holding runtime bindings, layered over a KmpAppComponent.
 * Its three constructor properties are exposed via @Provides getters, so the graph can inject the
 * KmpAppComponent, the environment and the nullable internal settings. The companion's create
 * builds the KmpAppComponent from the platform and auth inputs, then wraps it with the same
 * environment and settings in a new component.
 */
package io.lanvira.sdk.di

import android.content.Context
import io.lanvira.di.KmpAppComponent
import io.lanvira.auth.mfa.MfaConfig
import io.lanvira.auth.oAuth.OAuthHandler
import io.lanvira.auth.oAuth.PKCEHelper
import io.lanvira.auth.passkey.PasskeyHandler
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.network.LanviraEnvironment
import io.lanvira.network.LanviraInternalSettings
import io.lanvira.network.NetworkStateManager
import io.lanvira.wallet.webview.WebViewHandler
import me.tatarka.inject.annotations.Component
import me.tatarka.inject.annotations.Provides

/**
 * Contains runtime bindings for the `Lanvira` class, built on top of a [KmpAppComponent].
 */
@Component
internal abstract class LanviraCoreComponent(
    @get:Provides val kmpComponent: KmpAppComponent,
    @get:Provides val lanviraEnvironment: LanviraEnvironment,
    @get:Provides val lanviraInternalSettings: LanviraInternalSettings?,
) : LanviraCoreBindings {

    companion object {
        /**
         * Builds a fresh component pair on every call; lanviraInternalSettings may be null.
         */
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
        ): LanviraCoreComponent {
            // Built first because the outer component takes it as a constructor argument;
            // environment and lanviraInternalSettings go to both components, so the two hold the
            // same values.
            val kmpComponent = KmpAppComponent.create(
                context,
                appId,
                clientId,
                logLevel,
                packageName,
                webViewHandler,
                passkeyCredentialManager,
                environment,
                lanviraInternalSettings,
                networkStateManager,
                pkceHelper,
                oAuthHandler,
                mfaConfig,
                disableAutomaticMigration,
            )
            // The KClass extension returns a fresh InjectLanviraCoreComponent on each call, so
            // callers wanting a single graph must keep this result.
            return LanviraCoreComponent::class.create(
                kmpComponent,
                environment,
                lanviraInternalSettings
            )
        }
    }
}
