// Stand-in for the missing core library (io.lanvira.wallet.solana): results of Solana signing.
package io.lanvira.wallet.solana

data class SolanaSignMessageResponse(val signature: String)

data class SolanaSignTransactionResponse(val signedTransaction: String)
