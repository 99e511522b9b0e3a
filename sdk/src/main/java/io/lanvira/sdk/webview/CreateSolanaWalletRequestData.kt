/*
 * Serializable data holding an access token and a nullable Ethereum address.
 */
package io.lanvira.sdk.webview

import kotlinx.serialization.Serializable

@Serializable
data class CreateSolanaWalletRequestData(val accessToken: String, val ethereumAddress: String?)
