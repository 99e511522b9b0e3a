// Stand-in for the missing core library (io.lanvira.wallet.ethereum): an app's Ethereum JSON-RPC call.
package io.lanvira.wallet.ethereum

data class EthereumRpcRequest(val method: String, val params: List<String>)
