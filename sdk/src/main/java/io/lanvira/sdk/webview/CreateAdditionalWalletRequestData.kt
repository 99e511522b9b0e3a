/*
 * Serializable request payload with the same four fields as ConnectWalletRequestData, plus an
 * integer hdWalletIndex.
 */
package io.lanvira.sdk.webview

import kotlinx.serialization.Serializable

@Serializable
internal data class CreateAdditionalWalletRequestData(
    val accessToken: String,
    val chainType: String,
    val entropyId: String,
    val entropyIdVerifier: String,
    val hdWalletIndex: Int
)
