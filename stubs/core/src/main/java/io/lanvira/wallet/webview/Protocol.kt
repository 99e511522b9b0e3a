// Stand-in for the missing core library (io.lanvira.wallet.webview): the messages exchanged with the
// hosted wallet page. A request is {"id","event","data"}; a reply carries the same id and either
// "data" or "error": {"type","message"}.
package io.lanvira.wallet.webview

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LanviraEventType {
    @SerialName("ready") Ready,
    @SerialName("create") CreateEthereumWallet,
    @SerialName("create-solana") CreateSolanaWallet,
    @SerialName("create-additional") CreateAdditional,
    @SerialName("connect") Connect,
    @SerialName("recover") Recover,
    @SerialName("rpc") Rpc,
    @SerialName("user-signer-sign") UserSign,
    @SerialName("set-mfa") SetMfaToken,
    @SerialName("clear-mfa") ClearMfa,
    @SerialName("delegate-wallets") DelegateWallets,
}

@Serializable
data class LanviraIFrameRequest<T>(val id: String, val event: LanviraEventType, val data: T)

@Serializable
data class IFrameError(val type: String, val message: String)

@Serializable
data class LanviraIFrameErrorResponse(val id: String, val event: LanviraEventType? = null, val error: IFrameError)

sealed class IFrameResponse<T> {
    data class Success<T>(val value: T) : IFrameResponse<T>()

    data class Error<T>(val type: String, val message: String) : IFrameResponse<T>()
}

@Serializable
data class MfaSetTokenRequestData(val accessToken: String, val mfaToken: String)

@Serializable
data class ClearMfaRequestData(val accessToken: String)

@Serializable
class UserSignerSignRequestData(val accessToken: String, val message: ByteArray)

@Serializable
data class WalletAddressData(val address: String)

@Serializable
data class EntropyData(val entropyId: String)

@Serializable
data class SignatureData(val signature: String)

@Serializable
data class SolanaSignMessageResponseData(val signature: String)

@Serializable
data class SolanaSignTransactionResponseData(val signedTransaction: String)

@Serializable
data class RpcResponseBody<T>(val method: String, val data: T)

@Serializable
data class WalletRpcResponseData<T>(val address: String, val response: RpcResponseBody<T>)

/** Successful replies, one type per event; an empty reply carries only id and event. */
sealed interface LanviraIFrameSuccessResponse {
    val id: String

    @Serializable
    data class IFrameReadyResponse(override val id: String) : LanviraIFrameSuccessResponse

    @Serializable
    data class CreateEthereumWalletResponse(override val id: String, val data: WalletAddressData) : LanviraIFrameSuccessResponse

    @Serializable
    data class CreateSolanaWalletResponse(override val id: String, val data: WalletAddressData) : LanviraIFrameSuccessResponse

    @Serializable
    data class CreateAdditionalWalletResponse(override val id: String, val data: WalletAddressData) : LanviraIFrameSuccessResponse

    @Serializable
    data class ConnectWalletResponse(override val id: String, val data: EntropyData) : LanviraIFrameSuccessResponse

    @Serializable
    data class RecoverWalletResponse(override val id: String, val data: EntropyData) : LanviraIFrameSuccessResponse

    @Serializable
    data class WalletRpcResponse<T>(override val id: String, val data: WalletRpcResponseData<T>) : LanviraIFrameSuccessResponse

    @Serializable
    data class UserSignerSignResponse(override val id: String, val data: SignatureData) : LanviraIFrameSuccessResponse

    @Serializable
    data class SetMfaTokenResponse(override val id: String) : LanviraIFrameSuccessResponse

    @Serializable
    data class ClearMfaResponse(override val id: String) : LanviraIFrameSuccessResponse

    @Serializable
    data class DelegateWalletsResponse(override val id: String) : LanviraIFrameSuccessResponse
}
