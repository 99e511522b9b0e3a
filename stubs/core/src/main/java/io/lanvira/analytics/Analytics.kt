// Stand-in for the missing core library (io.lanvira.analytics): the analytics service is not
// rebuilt; each event becomes a log line that the app can read.
package io.lanvira.analytics

import android.util.Log
import io.lanvira.network.LanviraInternalSettings

sealed class AnalyticsEvent(val name: String) {
    data object SdkInitialize : AnalyticsEvent("sdk_initialize")
}

class AnalyticsManager internal constructor(
    private val appId: String,
    private val internalSettings: LanviraInternalSettings?,
) {
    fun logEvent(event: AnalyticsEvent) {
        val settings = internalSettings?.let { " platform=${it.platform} version=${it.version}" } ?: ""
        Log.i("LanviraAnalytics", "${event.name} appId=$appId$settings")
    }
}
