// Stand-in for the missing core library (io.lanvira.wallet.rpc): the rpc bodies the wallet page takes.
package io.lanvira.wallet.rpc

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface RpcRequestInfo

@Serializable
@SerialName("ethereum")
data class EthereumRpcRequestBody(val method: String, val params: List<String>) : RpcRequestInfo

@Serializable
data class SolanaSignMessageParams(val message: ByteArray)

@Serializable
data class SolanaSignTransactionParams(val transaction: ByteArray)

@Serializable
@SerialName("solana_signMessage")
data class SolanaSignMessageRequest(val params: SolanaSignMessageParams) : RpcRequestInfo

@Serializable
@SerialName("solana_signTransaction")
data class SolanaSignTransactionRequest(val params: SolanaSignTransactionParams) : RpcRequestInfo
