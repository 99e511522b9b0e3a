/*
 * Tests RealNetworkStateManager against Robolectric's ConnectivityManager shadow: without
 * ACCESS_NETWORK_STATE it reports Unknown and registers no callbacks; with it, the initial state
 * follows the active network's capabilities, and callbacks drive Connected and the
 * restored-network stream.
 */
package io.lanvira.sdk

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.network.NetworkState
import io.lanvira.sdk.network.RealNetworkStateManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkStateManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Test
    fun withoutThePermissionTheStateStaysUnknown() {
        val manager = RealNetworkStateManager(app, LanviraLogLevel.NONE)
        assertEquals(NetworkState.Unknown, manager.current)
        assertEquals(0, shadowOf(connectivity).networkCallbacks.size)
    }

    @Test
    fun onlyAValidatedNetworkIsConnectedAndOnlyAChangeIntoConnectedIsARestore() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        val unvalidated = ShadowNetworkCapabilities.newInstance()
        // Capabilities without NET_CAPABILITY_VALIDATED make the new manager start Disconnected.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, unvalidated)
        val manager = RealNetworkStateManager(app, LanviraLogLevel.NONE)
        assertEquals(NetworkState.Disconnected, manager.current)

        var restores = 0
        // Dispatchers.Unconfined runs the collector in the calling thread until it suspends, so
        // each emission from a callback is counted before the next line runs.
        val collecting = CoroutineScope(Dispatchers.Unconfined).launch { manager.observeNetworkRestored().collect { restores++ } }
        val network = ShadowNetwork.newInstance(7)
        val callbacks = shadowOf(connectivity).networkCallbacks
        callbacks.forEach { it.onAvailable(network) }
        // A second onAvailable while already Connected emits no restore, so the count stays 1;
        // losing the network and regaining it counts as a new restore.
        callbacks.forEach { it.onAvailable(network) }
        assertEquals(NetworkState.Connected, manager.current)
        assertEquals(1, restores)
        callbacks.forEach { it.onLost(network) }
        callbacks.forEach { it.onAvailable(network) }
        assertEquals(2, restores)
        collecting.cancel()

        // Once the active network's capabilities carry VALIDATED, a new manager starts Connected
        // without any callback.
        val validated = ShadowNetworkCapabilities.newInstance()
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validated)
        assertEquals(NetworkState.Connected, RealNetworkStateManager(app, LanviraLogLevel.NONE).current)
    }
}
