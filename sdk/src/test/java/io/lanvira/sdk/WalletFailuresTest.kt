package io.lanvira.sdk

import android.Manifest
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import io.lanvira.host.WalletPageHooks
import kotlinx.coroutines.delay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class WalletFailuresTest {
    @After
    fun resetPage() = WalletPageHooks.reset()

    @Test
    fun offlineRequestFailsAndTheRebuiltPageRecoversTheWalletOnceTheNetworkIsBack() {
        val app = RuntimeEnvironment.getApplication()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        val validated = ShadowNetworkCapabilities.newInstance()
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validated)
        fun network(event: ConnectivityManager.NetworkCallback.(Network) -> Unit) =
            shadowOf(connectivity).networkCallbacks.forEach { it.event(connectivity.activeNetwork!!) }

        val wallet = login().second.newEthereumWallet()
        network { onLost(it) }
        assertEquals("device_not_connected", wallet.personalSign().errorType)

        WalletPageHooks.seen.clear()
        network { onAvailable(it) }
        runSdk { while ("load" !in WalletPageHooks.seen) delay(10) }
        assertTrue(wallet.personalSign().isSuccess)
        assertTrue("recover" in WalletPageHooks.seen)
    }

    @Test
    fun unreadableOrMissingRepliesReachTheAppAsTheirErrorTypes() {
        val wallet = login().second.newEthereumWallet()
        WalletPageHooks.garbled += "rpc"
        assertEquals("response_not_deserializable", wallet.personalSign().errorType)
        WalletPageHooks.garbled.clear()
        WalletPageHooks.unanswered += "rpc"
        assertEquals("request_timed_out", wallet.personalSign().errorType)
    }
}
