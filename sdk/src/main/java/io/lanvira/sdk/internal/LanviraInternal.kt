package io.lanvira.sdk.internal

import io.lanvira.network.LanviraInternalSettings

/**
 * Internal object for handling internal SDK usage that is not intended for public consumption.
 *
 * WARNING: Do not use any method in this object. It is only intended for internal SDK usage.
 */
object LanviraInternal {

    private const val KEY_PLATFORM = "platform"
    private const val KEY_VERSION = "version"
    private const val KEY_SECRET = "secret"
    private const val EXPECTED_SECRET = "<EXPECTED_SECRET>"

    /** Stores the internal SDK settings derived from the provided config. */
    private var settings: LanviraInternalSettings? = null

    /**
     * Getter used by other internals within the SDK to obtain the resolved internal settings.
     */
    internal val internalSettings: LanviraInternalSettings?
        get() = settings

    /**
     * Configures internal-only SDK options using a raw key-value map.
     */
    fun setConfig(config: Map<String, String>) {
        // A missing or mismatched secret returns early, so settings keep whatever value an earlier
        // accepted call stored.
        if (config[KEY_SECRET] != EXPECTED_SECRET) {
            return
        }

        val platform = config[KEY_PLATFORM]
        val version = config[KEY_VERSION]

        // Both keys must be present; if either is absent the call leaves settings unchanged
        // instead of clearing them.
        if (platform != null && version != null) {
            settings = LanviraInternalSettings(platform = platform, version = version)
        }
    }
}
