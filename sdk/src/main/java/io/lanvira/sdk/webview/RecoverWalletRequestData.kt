/*
 * Request data sent to the page when recovering a wallet.
 */
package io.lanvira.sdk.webview

import kotlinx.serialization.Serializable

@Serializable
internal data class RecoverWalletRequestData(
    val accessToken: String,
    val entropyId: String,
    val entropyIdVerifier: String,
)
