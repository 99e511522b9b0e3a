/*
 * Solana request variants under RpcRequestInfo, each with typed params but a shared method name.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.rpc.SolanaSignMessageParams
import kotlinx.serialization.Serializable

/**
 * Sealed interface representing Solana RPC request bodies.
 */
@Serializable
internal sealed interface SolanaRpcRequestBody : RpcRequestInfo {
    val method: String

    /**
     * Sign-message variant; params reuse SolanaSignMessageParams from the wallet rpc package.
     */
    @Serializable
    data class SignMessageRequest(
        override val method: String,
        val params: SolanaSignMessageParams
    ) : SolanaRpcRequestBody
}
