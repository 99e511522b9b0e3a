/*
 * Checks which wallet page the SDK loads into its webview for a given app id, reading the URL
 * Robolectric records for the private handler's WebView.
 */
package io.lanvira.sdk

import io.lanvira.sdk.webview.RealWebViewHandler
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InitTest {
    private fun loadedUrl(lanvira: Lanvira): String? {
        // The handler is a private field of LanviraImpl, so it is read by reflection; the cast
        // fails if the field holds another type.
        val handler = LanviraImpl::class.java.getDeclaredField("webViewHandler")
            .apply { isAccessible = true }.get(lanvira) as RealWebViewHandler
        return shadowOf(handler.webView).lastLoadedUrl
    }

    @Test
    fun stagingAppIdLoadsTheStagingWalletPageAndOtherIdsProduction() {
        assertEquals(
            "https://auth.staging.wallet-host.example/apps/staging-app-id-01/embedded-wallets?client_id=client-1",
            loadedUrl(initLanvira("staging-app-id-01")),
        )
        assertEquals(
            "https://auth.wallet-host.example/apps/app-9/embedded-wallets?client_id=client-1",
            loadedUrl(initLanvira("app-9")),
        )
    }
}
