// Stand-in for the missing core library (io.lanvira.network): only what the SDK calls.
package io.lanvira.network

import kotlinx.coroutines.flow.Flow

enum class LanviraEnvironment { Staging, Production }

data class LanviraInternalSettings(val platform: String, val version: String)

sealed interface NetworkState {
    data object Unknown : NetworkState
    data object Connected : NetworkState
    data object Disconnected : NetworkState
}

fun NetworkState.isConfirmedConnected(): Boolean = this == NetworkState.Connected

val NetworkState.isConfirmedDisconnected: Boolean
    get() = this == NetworkState.Disconnected

interface NetworkStateManager {
    val current: NetworkState

    /** Emits each time the device goes from not connected to connected. */
    fun observeNetworkRestored(): Flow<Unit>
}
