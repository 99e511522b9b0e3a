/*
 * Bundles the settings passed to Lanvira.init; only appId, appClientId and logLevel are required,
 * the rest default to null or false.
 */
package io.lanvira.sdk

import io.lanvira.auth.mfa.MfaConfig
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.network.NetworkStateManager

data class LanviraConfig(
    val appId: String,
    val appClientId: String,
    val logLevel: LanviraLogLevel,
    val customAuthConfig: LoginWithCustomAuthConfig? = null,
    val mfaConfig: MfaConfig? = null,
    val disableAutomaticMigration: Boolean = false,
    val networkStateManager: NetworkStateManager? = null,
)
