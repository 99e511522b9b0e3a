package io.lanvira.sdk.webview

import io.lanvira.wallet.EmbeddedWalletDetails
import kotlinx.serialization.Serializable

/**
 * Data class representing the structure of data sent when connecting a wallet.
 */
@Serializable
internal data class ConnectWalletRequestData(
    val accessToken: String,
    val chainType: String,
    val entropyId: String,
    val entropyIdVerifier: String
) {
    /**
     * Convenience initializer that creates ConnectWalletRequestData from
     * an access token and embedded wallet details.
     */
    constructor(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails
    ) : this(
        accessToken = accessToken,
        chainType = embeddedWalletDetails.chainType,
        entropyId = embeddedWalletDetails.entropyWalletDetails.entropyId,
        entropyIdVerifier = embeddedWalletDetails.entropyWalletDetails.entropyIdVerifier
    )
}
