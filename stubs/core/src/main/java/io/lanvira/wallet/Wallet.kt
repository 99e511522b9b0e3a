// Stand-in for the missing core library (io.lanvira.wallet): wallet details and errors.
package io.lanvira.wallet

import kotlinx.serialization.Serializable

@Serializable
data class EntropyWalletDetails(val entropyId: String, val entropyIdVerifier: String)

/** One embedded wallet as the sign-in server lists it on the user's account. */
@Serializable
data class EmbeddedWalletDetails(
    val address: String,
    val chainType: String,
    val hdWalletIndex: Int,
    val entropyWalletDetails: EntropyWalletDetails,
    val imported: Boolean = false,
    val delegated: Boolean = false,
)

/** [type] is the wallet page's error type, where there is one. */
class EmbeddedWalletException(message: String, val type: String? = null) : Exception(message)
