/*
 * Serializable data holding an access token and a nullable Solana address.
 */
package io.lanvira.sdk.webview

import kotlinx.serialization.Serializable

@Serializable
data class CreateEthereumWalletRequestData(val accessToken: String, val solanaAddress: String?)
