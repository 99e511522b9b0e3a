/*
 * Serializable Ethereum RPC call within RpcRequestInfo: method name plus string-only params.
 */
package io.lanvira.sdk.webview

import kotlinx.serialization.Serializable

@Serializable
internal data class EthereumRpcRequestBody(
    val method: String,
    val params: List<String>
) : RpcRequestInfo
