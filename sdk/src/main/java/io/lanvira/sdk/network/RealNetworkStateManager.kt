package io.lanvira.sdk.network

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.network.NetworkState
import io.lanvira.network.NetworkStateManager
import io.lanvira.network.isConfirmedConnected
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.reduce

/**
 * Real implementation of the [NetworkStateManager] interface that handles the state of the device.
 * Requires the ACCESS_NETWORK_STATE permission to be added in the device's AndroidManifest.
 *
 * @param context The application context.
 */
@SuppressLint("MissingPermission")
class RealNetworkStateManager(
    private val context: Context,
    private val logLevel: LanviraLogLevel
) : NetworkStateManager {

    /**
     * Starts as Unknown, which stays the value if the permission is missing or setup throws.
     */
    private var _networkState = MutableStateFlow<NetworkState>(NetworkState.Unknown)
    private var _current: NetworkState = NetworkState.Unknown

    private var connectivityManager: ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * The callback for observing network changes.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            printLog { Log.v("Lanvira", "Network onAvailable") }
            updateState(NetworkState.Connected)
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            printLog { Log.v("Lanvira", "Network onLost") }
            updateState(NetworkState.Disconnected)
        }

        override fun onUnavailable() {
            super.onUnavailable()
            printLog { Log.v("Lanvira", "Network onUnavailable") }
            updateState(NetworkState.Disconnected)
        }
    }

    /**
     * Without the permission no callback is registered, so the state stays Unknown. A
     * SecurityException is logged instead of thrown, so construction never fails on it.
     */
    init {
        try {
            if (hasAccessNetworkStatePermission()) {
                setupConnectivity()
            } else {
                printLog {
                    Log.i(
                        "Lanvira",
                        "Please add the android.permission.ACCESS_NETWORK_STATE permission to your AndroidManifest to " +
                                "allow Lanvira to determine the device's network state."
                    )
                }
            }
        } catch (e: SecurityException) {
            printLog { Log.e("Lanvira", "NetworkStateManager threw Security exception. ${e.message}") }
        }
    }

    /**
     * Observes the network state changes of the device.
     *
     * @return A flow that emits the current [NetworkState] of the device.
     */
    fun observeNetworkChanges(): Flow<NetworkState> = _networkState.asSharedFlow()

    /**
     * An observable flow that emits whenever the network state transitions from
     * [NetworkState.Unknown] or [NetworkState.Disconnected], to [NetworkState.Connected].
     *
     * This is not the same as observing all [NetworkState.Connected] flows; this specifically
     * handles the transitions which indicate the network was either fully lost, or switched from
     * something like wifi to mobile data.
     */
    override fun observeNetworkRestored(): Flow<Unit> =
        flow {
            // reduce takes the first collected value as the accumulator without calling the
            // lambda. An already connected state therefore emits nothing on collection; only a
            // later change into a confirmed-connected state emits. This reduce never completes
            // because the state flow never ends.
            _networkState.reduce { accumulator, value ->
                if (!accumulator.isConfirmedConnected() && value.isConfirmedConnected()) {
                    emit(Unit)
                }
                // Returning the new value makes it the previous state for the next comparison. The
                // state flow keeps only the latest value, so a slow collector can miss a short
                // disconnect.
                value
            }
        }

    override val current: NetworkState
        get() = _current

    /**
     * Sets up the connectivity and registers the network callback.
     */
    private fun setupConnectivity() {
        // The starting state is read before the callback is registered, so observers get a value
        // even if no callback fires.
        val activeNetwork = connectivityManager.activeNetwork
        if (activeNetwork != null) {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            if (networkCapabilities != null) {
                updateState(networkCapabilities)
            } else {
                updateState(NetworkState.Disconnected)
            }
        } else {
            updateState(NetworkState.Disconnected)
        }
        printLog { Log.v("Lanvira", "Initial network state: ${_networkState.value}") }

        connectivityManager.registerDefaultNetworkCallback(networkCallback)
    }

    /**
     * Updates the network state based on the provided network capabilities.
     *
     * @param capabilities The network capabilities to evaluate.
     */
    private fun updateState(capabilities: NetworkCapabilities?) {
        when {
            // Only a validated network counts as Connected here. A null or unvalidated capability
            // set becomes Disconnected. The callbacks set the state from the event alone.
            capabilities?.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED
            ) == true -> {
                updateState(NetworkState.Connected)
            }

            else -> {
                updateState(NetworkState.Disconnected)
            }
        }
    }

    /**
     * Internal method to update the network state and notify any observers.
     */
    private fun updateState(newState: NetworkState) {
        // Repeated equal states are dropped, so nothing is logged for them. _current is set before
        // the flow value, so a collector reacting to the flow also sees the new state in current.
        if (newState != _networkState.value) {
            printLog {
                Log.v("Lanvira", "Device network has changed from: ${_networkState.value} to $newState.")
            }
            _current = newState
            printLog { Log.v("Lanvira", "Updating current network state: $_current.") }
            _networkState.value = newState
        }
    }

    /**
     * Taking a lambda means log strings are only built when logging is enabled.
     */
    private fun printLog(log: () -> Unit) {
        if (logLevel != LanviraLogLevel.NONE) {
            log()
        }
    }

    private fun hasAccessNetworkStatePermission(): Boolean {
        return context.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) ==
                PackageManager.PERMISSION_GRANTED
    }
}
