/*
 * Packs an access token, the wallet's entropy identifiers, chain type, HD wallet index and an RPC
 * request into one serializable record.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.rpc.RpcRequestInfo
import kotlinx.serialization.Serializable

@Serializable
internal data class RpcRequestData(
    val accessToken: String,
    val entropyId: String,
    val entropyIdVerifier: String,
    val chainType: String,
    val hdWalletIndex: Int,
    val request: RpcRequestInfo
) {
    /**
     * Flattens EmbeddedWalletDetails, taking both entropy fields from its nested
     * entropyWalletDetails, so callers can pass the details object whole.
     */
    constructor(accessToken: String, embeddedWalletDetails: EmbeddedWalletDetails, request: RpcRequestInfo) : this(
        accessToken,
        embeddedWalletDetails.entropyWalletDetails.entropyId,
        embeddedWalletDetails.entropyWalletDetails.entropyIdVerifier,
        embeddedWalletDetails.chainType,
        embeddedWalletDetails.hdWalletIndex,
        request
    )
}
