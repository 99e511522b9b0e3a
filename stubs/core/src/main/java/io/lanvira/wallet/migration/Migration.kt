// Stand-in for the missing core library (io.lanvira.wallet.migration): the delegation request body.
package io.lanvira.wallet.migration

import kotlinx.serialization.Serializable

@Serializable
data class RootWalletForDelegation(val address: String, val chainType: String, val imported: Boolean)

@Serializable
data class DelegatedWallet(val address: String, val chainType: String, val hdWalletIndex: Int)

@Serializable
data class DelegateWalletsRequestData(
    val accessToken: String,
    val rootWalletForDelegation: RootWalletForDelegation,
    val walletsToDelegate: List<DelegatedWallet>,
)
