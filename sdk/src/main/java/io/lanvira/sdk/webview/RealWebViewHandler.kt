/*
 * Bridges the SDK's wallet operations to a hidden WebView that loads the hosted embedded-wallet
 * page, and exchanges JSON messages with it. Each operation builds a LanviraIFrameRequest with a
 * fresh lowercase UUID id and passes it to performRequest. performRequest checks the network and
 * the MFA manager, then hands the request to MfaManager.withMfaHandling. Requests reach the page
 * through window.postMessage. Replies come back through the JavaScript interface, where
 * onWebViewMessageReceived routes each one by id to the Channel stored in
 * requestToStringResponseChannelMap, and decodeWebViewMessage turns it into an IFrameResponse.
 * Readiness lives in webViewState: every finished page load starts a ping loop guarded by
 * pingReadyMutex, and a restored network recreates the WebView and clears the ready flag.
 */
package io.lanvira.sdk.webview

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.MfaManager
import io.lanvira.auth.mfa.lanviraPromptForMfaErrorCodes
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.network.NetworkStateManager
import io.lanvira.network.LanviraEnvironment
import io.lanvira.network.isConfirmedDisconnected
import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.EmbeddedWalletException
import io.lanvira.wallet.ethereum.EthereumRpcRequest
import io.lanvira.wallet.migration.DelegateWalletsRequestData
import io.lanvira.wallet.rpc.EthereumRpcRequestBody
import io.lanvira.wallet.rpc.SolanaSignMessageParams
import io.lanvira.wallet.rpc.SolanaSignMessageRequest
import io.lanvira.wallet.rpc.SolanaSignTransactionParams
import io.lanvira.wallet.rpc.SolanaSignTransactionRequest
import io.lanvira.wallet.solana.SolanaSignMessageResponse
import io.lanvira.wallet.solana.SolanaSignTransactionResponse
import io.lanvira.wallet.webview.ClearMfaRequestData
import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.MfaSetTokenRequestData
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import io.lanvira.wallet.webview.SolanaSignMessageResponseData
import io.lanvira.wallet.webview.SolanaSignTransactionResponseData
import io.lanvira.wallet.webview.UserSignerSignRequestData
import io.lanvira.wallet.webview.WebViewHandler
import java.util.UUID
import kotlinx.coroutines.TimeoutCancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import android.webkit.ValueCallback
import io.lanvira.wallet.migration.DelegatedWallet
import io.lanvira.wallet.migration.RootWalletForDelegation

/**
 * Of the constructor arguments, only context and networkStateManager are kept. The environment
 * picks the host, appId and appClientId form the URL and the internal-app check, and logLevel
 * decides logging.
 */
@SuppressLint("SetJavaScriptEnabled")
@OptIn(ExperimentalSerializationApi::class)
internal class RealWebViewHandler(
    private val context: Context,
    lanviraEnvironment: LanviraEnvironment,
    appId: String,
    appClientId: String,
    logLevel: LanviraLogLevel,
    private val networkStateManager: NetworkStateManager,
) : WebViewHandler {
    /**
     * This is assigned in init and replaced by resetWebViewAfterNetworkRestored, so read the
     * property each time rather than keeping a reference to the instance.
     */
    internal var webView: WebView
    /**
     * Set from outside after construction. While it is null, syncMfaTokenToIframe returns without
     * sending anything.
     */
    internal var lazyInternalAuthManager: Lazy<InternalAuthManager>? = null
    /**
     * While this is null, every performRequest call returns mfa_manager_not_available without
     * contacting the page. Being Lazy, the manager is created on the first request that reads
     * value.
     */
    internal var lazyMfaManager: Lazy<MfaManager>? = null

    /**
     * Staging selects the staging host; every other environment value selects the other host.
     */
    private val baseUrl =
        if (lanviraEnvironment == LanviraEnvironment.Staging) {
            "https://auth.staging.wallet-host.example"
        } else {
            "https://auth.wallet-host.example"
        }
    /**
     * Ids are interpolated as given, e.g. appId "abc" and appClientId "xyz" give baseUrl +
     * "/apps/abc/embedded-wallets?client_id=xyz".
     */
    internal val webViewUrl = "$baseUrl/apps/$appId/embedded-wallets?client_id=$appClientId"
    /**
     * With SupervisorJob, a failing coroutine such as a message handler does not cancel the
     * network and readiness collectors sharing this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val webViewState = WebViewState()

    // Serializes ready checks so only one ping loop runs and marks the webview ready at a time.
    private val pingReadyMutex = Mutex()
    /**
     * Maps a request id to the Channel its sender is suspended on. Entries are added in
     * sendRequestToWebView and looked up in onWebViewMessageReceived.
     */
    internal val requestToStringResponseChannelMap = mutableMapOf<String, Channel<String>>()

    private val internalAppIds = listOf(
        "YOUR_INTERNAL_APP_ID",
    )

    /**
     * Any level other than NONE turns on all three log functions.
     */
    private val printLogs = logLevel != LanviraLogLevel.NONE
    /**
     * True only when appId equals an entry of internalAppIds. It enables WebView content debugging
     * and the (Internal) log lines.
     */
    private val isInternalAppId = internalAppIds.contains(appId)

    /**
     * explicitNulls = false leaves null properties out when encoding. ignoreUnknownKeys lets
     * replies carry fields the Kotlin types don't declare.
     */
    internal val json = Json {
        explicitNulls = false
        ignoreUnknownKeys = true
    }

    init {
        // This switch is process-wide, so it applies to every WebView in the app, not only this
        // one.
        if (isInternalAppId) WebView.setWebContentsDebuggingEnabled(true)
        subscribeToWebViewReady()
        subscribeToNetworkUpdates()

        // The page loads here only when the network is not confirmed disconnected. Otherwise the
        // first load happens when the network-restore collector recreates the WebView.
        webView = createAndConfigureWebView()
        if (networkStateManager.current.isConfirmedDisconnected) {
            printInternalLog("No network, not loading webview until network is restored.")
        } else {
            webView.loadUrl(webViewUrl)
        }
    }

    private fun subscribeToNetworkUpdates() {
        scope.launch {
            // collectLatest cancels an unfinished reset when another restore event arrives, so
            // only the newest reset runs to the end.
            networkStateManager.observeNetworkRestored()
                .collectLatest {
                    // Recreate and load the webview once the device is back online.
                    resetWebViewAfterNetworkRestored()
                }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    internal fun createAndConfigureWebView() =
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Page script reaches this object under JS_INTERFACE_NAME, and every message it
            // delivers goes to onWebViewMessageReceived.
            addJavascriptInterface(
                LanviraJavascriptInterface { message -> onWebViewMessageReceived(message) },
                JS_INTERFACE_NAME,
            )

            webViewClient =
                object : WebViewClient() {
                    override fun onPageFinished(
                        view: WebView?,
                        url: String?,
                    ) {
                        printLog("Page finished loading: $url")
                        // This runs on every load, reloads after a network restore included, so
                        // the native flag is set before each ready check starts.
                        this@apply.evaluateJavascript(scriptSource, null)
                        awaitReadyInBackground()
                    }
                }
        }

    private fun subscribeToWebViewReady() {
        // webViewState.awaitReady is called once here, so this logs at most one time and does not
        // react to later resets.
        scope.launch {
            webViewState.awaitReady()
            printLog("Webview is ready!")
        }
    }

    /**
     * Called from onPageFinished on the main thread; the ping loop itself runs in the IO scope. It
     * is skipped when offline, because each ping would end in device_not_connected from
     * performRequest.
     */
    private fun awaitReadyInBackground() {
        printLog("Preemptively checking webview ready state")
        if (networkStateManager.current.isConfirmedDisconnected) {
            printLog("No network, cancelling webview ready state check.")
            return
        }
        scope.launch {
            awaitReady()
        }
    }

    /**
     * Callers that arrive during a ping loop wait on the mutex. After the first caller succeeds,
     * the others see isReady() and get success without pinging. Example: two requests start
     * together; the first pings until the page answers, and the second then returns at once.
     */
    internal suspend fun awaitReady(): Result<Unit> {
        pingReadyMutex.withLock {
            return if (!webViewState.isReady()) {
                pingReadyUntilSuccessfulOrTimedOut().onSuccess {
                    printLog("Webview is ready.")
                }.onFailure { e ->
                    printLog("Webview ready check failed: ${e.message}")
                }
            } else {
                Result.success(Unit)
            }
        }
    }

    /**
     * Each ping waits at most 150 ms, so within the 15 s budget there are at most about 100
     * attempts when every ping times out. withTimeout throws TimeoutCancellationException, which
     * is caught below and returned as a failure rather than rethrown.
     */
    private suspend fun pingReadyUntilSuccessfulOrTimedOut(timeout: Duration = 15.seconds): Result<Unit> {
        return try {
            withTimeout(timeout) {
                // Any response other than Success just leads to another ping; only Success sets
                // the ready flag.
                while (true) {
                    if (webViewState.isReady()) {
                        break
                    }
                    val response = pingReady()
                    if (response is IFrameResponse.Success) {
                        webViewState.setReady(true)
                        return@withTimeout Result.success(Unit)
                    }
                    // isActive turns false when the surrounding coroutine is cancelled, and the
                    // loop then leaves by break.
                    if (!isActive) {
                        printInternalLog("Coroutine cancelled -- breaking from ping ready loop.")
                        break
                    }
                }

                return@withTimeout Result.failure(EmbeddedWalletException("Unexpected error while pinging ready."))
            }
        } catch (e: TimeoutCancellationException) {
            printLog("Ping ready cancelled with exception: ${e.message}")
            return Result.failure(e)
        }
    }

    /**
     * The Ready event carries null data and goes through performRequest like every other call, so
     * it too needs network and an MFA manager.
     */
    private suspend fun pingReady(): IFrameResponse<LanviraIFrameSuccessResponse.IFrameReadyResponse> {
        val readyRequest =
            LanviraIFrameRequest<String?>(
                id = UUID.randomUUID().toString().lowercase(),
                event = LanviraEventType.Ready,
                data = null,
            )
        // Each ping waits briefly, so the 15 s loop in pingReadyUntilSuccessfulOrTimedOut can
        // retry many times.
        val timeout = 150.milliseconds

        return performRequest(
            request = readyRequest,
            timeout = timeout,
        )
    }

    override suspend fun createEthereumWallet(
        accessToken: String,
        existingSolanaWalletAddress: String?,
    ): IFrameResponse<LanviraIFrameSuccessResponse.CreateEthereumWalletResponse> {
        val createEthereumWalletRequest =
            LanviraIFrameRequest(
                id = UUID.randomUUID().toString().lowercase(),
                event = LanviraEventType.CreateEthereumWallet,
                data = CreateEthereumWalletRequestData(
                    accessToken = accessToken,
                    solanaAddress = existingSolanaWalletAddress,
                ),
            )
        // Wallet creation allows 60 s, twice the 30 s used by connect, recover, RPC and MFA calls.
        val timeout = 60.seconds

        return performRequest(
            request = createEthereumWalletRequest,
            timeout = timeout,
        )
    }

    override suspend fun createAdditionalWallet(
        accessToken: String,
        chainType: String,
        entropyId: String,
        entropyIdVerifier: String,
        hdWalletIndex: Int,
    ): IFrameResponse<LanviraIFrameSuccessResponse.CreateAdditionalWalletResponse> {
        // All five arguments are copied unchanged into the request data; hdWalletIndex is not
        // checked here.
        val createAdditionalWalletRequest =
            LanviraIFrameRequest(
                id = UUID.randomUUID().toString().lowercase(),
                event = LanviraEventType.CreateAdditional,
                data =
                CreateAdditionalWalletRequestData(
                    accessToken = accessToken,
                    chainType = chainType,
                    entropyId = entropyId,
                    entropyIdVerifier = entropyIdVerifier,
                    hdWalletIndex = hdWalletIndex,
                ),
            )
        val timeout = 60.seconds

        return performRequest(
            request = createAdditionalWalletRequest,
            timeout = timeout,
        )
    }

    override suspend fun createSolanaWallet(
        accessToken: String,
        existingEthereumWalletAddress: String?,
    ): IFrameResponse<LanviraIFrameSuccessResponse.CreateSolanaWalletResponse> {
        val createSolanaWalletRequest =
            LanviraIFrameRequest(
                id = UUID.randomUUID().toString().lowercase(),
                event = LanviraEventType.CreateSolanaWallet,
                data = CreateSolanaWalletRequestData(
                    accessToken = accessToken,
                    ethereumAddress = existingEthereumWalletAddress,
                ),
            )
        val timeout = 60.seconds

        return performRequest(
            request = createSolanaWalletRequest,
            timeout = timeout,
        )
    }

    override suspend fun connectWallet(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails,
    ): IFrameResponse<LanviraIFrameSuccessResponse.ConnectWalletResponse> {
        val connectWalletRequest =
            LanviraIFrameRequest(
                id = UUID.randomUUID().toString().lowercase(),
                event = LanviraEventType.Connect,
                data =
                ConnectWalletRequestData(
                    accessToken = accessToken,
                    embeddedWalletDetails = embeddedWalletDetails,
                ),
            )
        printLog("Attempting to connect to wallet")
        // Connecting has a 30 s limit, the same as the performRequest default.
        val timeout = 30.seconds

        return performRequest(
            request = connectWalletRequest,
            timeout = timeout,
        )
    }

    override suspend fun recoverWallet(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails,
    ): IFrameResponse<LanviraIFrameSuccessResponse.RecoverWalletResponse> {
        // Only the entropy id and its verifier are taken from embeddedWalletDetails, unlike
        // connectWallet, which sends the whole details object.
        val recoverWalletRequest =
            LanviraIFrameRequest(
                id = UUID.randomUUID().toString().lowercase(),
                event = LanviraEventType.Recover,
                data =
                RecoverWalletRequestData(
                    accessToken = accessToken,
                    entropyId = embeddedWalletDetails.entropyWalletDetails.entropyId,
                    entropyIdVerifier = embeddedWalletDetails.entropyWalletDetails.entropyIdVerifier,
                ),
            )
        printLog("Attempting to recover wallet")
        val timeout = 30.seconds

        return performRequest(
            request = recoverWalletRequest,
            timeout = timeout,
        )
    }

    override suspend fun ethereumRpc(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails,
        request: EthereumRpcRequest,
    ): IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<String>> {
        // method and params are copied from the caller's request into EthereumRpcRequestBody. The
        // reply payload is typed as String.
        val rpcRequest =
            LanviraIFrameRequest(
                id = UUID.randomUUID().toString().lowercase(),
                event = LanviraEventType.Rpc,
                data =
                RpcRequestData(
                    accessToken = accessToken,
                    embeddedWalletDetails = embeddedWalletDetails,
                    request = EthereumRpcRequestBody(
                        method = request.method,
                        params = request.params,
                    ),
                ),
            )

        val timeout = 30.seconds

        return performRequest(
            request = rpcRequest,
            timeout = timeout,
        )
    }

    override suspend fun solanaSignMessageRpc(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails,
        message: ByteArray,
    ): Result<SolanaSignMessageResponse> {
        val rpcRequest =
            LanviraIFrameRequest(
                id = UUID.randomUUID().toString().lowercase(),
                event = LanviraEventType.Rpc,
                data =
                RpcRequestData(
                    accessToken = accessToken,
                    embeddedWalletDetails = embeddedWalletDetails,
                    request = SolanaSignMessageRequest(
                        params = SolanaSignMessageParams(
                            message = message
                        )
                    ),
                ),
            )

        val timeout = 30.seconds

        // This explicit type fixes the reified R that performRequest passes on, and so the type
        // the reply is decoded into.
        val webviewResult: IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignMessageResponseData>> =
            performRequest(
                request = rpcRequest,
                timeout = timeout,
            )

        // The IFrameResponse becomes a Result. Success yields the signature from
        // value.data.response.data. Error becomes an EmbeddedWalletException carrying only the
        // message, so the caller does not see the error type string.
        return when (webviewResult) {
            is IFrameResponse.Success -> {
                val response =
                    webviewResult.value.data.response.data
                val result = SolanaSignMessageResponse(
                    signature = response.signature,
                )
                Result.success(result)
            }

            is IFrameResponse.Error -> Result.failure(
                EmbeddedWalletException(
                    webviewResult.message
                )
            )
        }
    }

    override suspend fun solanaSignTransactionRpc(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails,
        transaction: ByteArray,
    ): Result<SolanaSignTransactionResponse> {
        val rpcRequest =
            LanviraIFrameRequest(
                id = UUID.randomUUID().toString().lowercase(),
                event = LanviraEventType.Rpc,
                data =
                RpcRequestData(
                    accessToken = accessToken,
                    embeddedWalletDetails = embeddedWalletDetails,
                    request = SolanaSignTransactionRequest(
                        params = SolanaSignTransactionParams(
                            transaction = transaction
                        )
                    ),
                ),
            )

        val timeout = 30.seconds

        val webviewResult: IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignTransactionResponseData>> =
            performRequest(
                request = rpcRequest,
                timeout = timeout,
            )

        // The conversion matches solanaSignMessageRpc, but returns signedTransaction instead of
        // signature.
        return when (webviewResult) {
            is IFrameResponse.Success -> {
                val response =
                    webviewResult.value.data.response.data
                val result = SolanaSignTransactionResponse(
                    signedTransaction = response.signedTransaction,
                )
                Result.success(result)
            }

            is IFrameResponse.Error -> Result.failure(
                EmbeddedWalletException(
                    webviewResult.message
                )
            )
        }
    }

    override suspend fun signWithUserSigner(
        accessToken: String,
        message: ByteArray,
    ): IFrameResponse<LanviraIFrameSuccessResponse.UserSignerSignResponse> {
        val request =
            LanviraIFrameRequest(
                id = UUID.randomUUID().toString().lowercase(),
                event = LanviraEventType.UserSign,
                data = UserSignerSignRequestData(
                    accessToken = accessToken,
                    message = message,
                ),
            )

        // Signing with the user signer allows 60 s, like wallet creation.
        val timeout = 60.seconds

        return performRequest(
            request = request,
            timeout = timeout,
        )
    }

    override suspend fun setMfaToken(data: MfaSetTokenRequestData): IFrameResponse<LanviraIFrameSuccessResponse.SetMfaTokenResponse> {
        // The caller-built data is sent as it is. Because this call also goes through
        // performRequest, it is wrapped in withMfaHandling too.
        val request = LanviraIFrameRequest(
            id = UUID.randomUUID().toString().lowercase(),
            event = LanviraEventType.SetMfaToken,
            data = data
        )
        val timeout = 30.seconds

        return performRequest(
            request = request,
            timeout = timeout,
        )
    }

    override suspend fun clearMfa(data: ClearMfaRequestData): IFrameResponse<LanviraIFrameSuccessResponse.ClearMfaResponse> {
        val request = LanviraIFrameRequest(
            id = UUID.randomUUID().toString().lowercase(),
            event = LanviraEventType.ClearMfa,
            data = data
        )
        val timeout = 30.seconds

        return performRequest(
            request = request,
            timeout = timeout,
        )
    }

    /**
     * Syncs the MFA token of the current auth session to the iFrame.
     */
    internal suspend fun syncMfaTokenToIframe(mfaToken: String?) {
        try {
            printInternalLog("Attempting to sync MFA token to iFrame")
            // Returns without sending anything when no auth manager has been set, or, on the next
            // line, when there is no authenticated session.
            val authManager = lazyInternalAuthManager?.value ?: return

            val authSession = authManager.authenticatedOrDefault({ it }, { null }) ?: return

            val hasMfaMethods = authSession.user.mfaMethods.isNotEmpty()
            // Cases: a non-null mfaToken is sent as it is. A null token for a user with MFA
            // methods sends the fixed string below. A null token for a user without MFA methods
            // returns before any request.
            val tokenToSync = when {
                mfaToken != null -> {
                    // Specific MFA token provided
                    mfaToken
                }

                hasMfaMethods -> {
                    // User has MFA methods but no specific token: send a stub token
                    "stub-mfa-token"
                }

                else -> {
                    // No MFA methods and no specific token - nothing to sync
                    return
                }
            }

            val data = MfaSetTokenRequestData(
                accessToken = authSession.accessToken,
                mfaToken = tokenToSync
            )
            // The returned response is not inspected; only exceptions reach the catch below.
            setMfaToken(data)
            printInternalLog("Successfully synced MFA token to iFrame")
        } catch (e: Exception) {
            // Exceptions are logged rather than rethrown, so a caller cannot tell from this
            // function whether the sync took place.
            printErrorLog("Failed to sync MFA token to iframe: ${e.message}")
        }
    }


    override suspend fun delegateWallets(
        accessToken: String,
        rootWalletDetails: EmbeddedWalletDetails,
        delegatedWalletsDetails: List<EmbeddedWalletDetails>,
    ): IFrameResponse<LanviraIFrameSuccessResponse.DelegateWalletsResponse> {

        // The root wallet keeps address, chain type and imported flag. Each delegated wallet keeps
        // address, chain type and HD index, through toRootWalletForDelegation and
        // toDelegatedWallet below.
        val request = LanviraIFrameRequest(
            id = UUID.randomUUID().toString().lowercase(),
            event = LanviraEventType.DelegateWallets,
            data = DelegateWalletsRequestData(
                accessToken = accessToken,
                rootWalletForDelegation = rootWalletDetails.toRootWalletForDelegation(),
                walletsToDelegate = delegatedWalletsDetails.map { it.toDelegatedWallet() },
            ),
        )

        val timeout = 60.seconds

        return performRequest(
            request = request,
            timeout = timeout,
        )
    }

    /**
     * The checks run in this order: network, MFA manager, then performTimedRequest (ready wait,
     * serialization, MFA token sync, the send bounded by timeout). Every failure is returned as an IFrameResponse.Error with its own type string; none
     * of them throws.
     */
    private suspend inline fun <reified T, reified R : LanviraIFrameSuccessResponse> performRequest(
        request: LanviraIFrameRequest<T>,
        timeout: Duration = 30.seconds,
    ): IFrameResponse<R> {
        // This is checked first, so an offline device gets device_not_connected at once instead of
        // waiting out the timeout.
        if (networkStateManager.current.isConfirmedDisconnected) {
            return IFrameResponse.Error(
                type = "device_not_connected",
                message = "The device is not connected to the internet.",
            )
        }

        // Reading value creates the Lazy MFA manager on first use.
        val mfaManager = lazyMfaManager?.value
        if (mfaManager == null) {
            printErrorLog("MFA manager not available for ${request.event} request")
            return IFrameResponse.Error(
                type = "mfa_manager_not_available",
                message = "MFA manager is not initialized. This should never happen.",
            )
        }

        // The action gets its MFA token from withMfaHandling and turns the Duration into whole
        // milliseconds, e.g. 30.seconds becomes 30000.
        return mfaManager.withMfaHandling(
            action = { mfaToken ->
                performTimedRequest<T, R>(request, timeout.inWholeMilliseconds, mfaToken)
            },
            isPromptRequiredBlock = { response ->
                isMfaError(response)
            },
            isMfaRequiredBlock = { response ->
                response is IFrameResponse.Error && response.type == "mfa_required"
            },
            onMfaPromptError = { error ->
                @Suppress("UNCHECKED_CAST")
                (rawMfaPromptErrorResponse(error) as IFrameResponse<R>)
            },
        )
    }

    /**
     * Checks if an IFrameResponse indicates an MFA error that requires prompting
     */
    internal fun isMfaError(iFrameResponse: IFrameResponse<*>): Boolean {
        // A Success never counts. An Error counts only when its type string is in
        // lanviraPromptForMfaErrorCodes.
        return when (iFrameResponse) {
            is IFrameResponse.Error -> {
                lanviraPromptForMfaErrorCodes.contains(iFrameResponse.type)
            }

            else -> false
        }
    }

    private suspend inline fun <reified T : LanviraIFrameSuccessResponse> sendRequestToWebView(
        requestId: String,
        serializedRequest: String,
    ): IFrameResponse<T> {
        // Channel() has no buffer, so the send in onWebViewMessageReceived suspends until the
        // receive below takes the message.
        val responseChannel: Channel<String> = Channel()
        // The channel is registered before posting, so even a reply that arrives at once finds its
        // channel.
        requestToStringResponseChannelMap[requestId] = responseChannel
        // WebView calls must run on the main thread, so the post hops there and then returns to
        // the caller's dispatcher.
        withContext(Dispatchers.Main) {
            // serializedRequest is spliced in as a JavaScript object literal, so it must be JSON
            // object text.
            webView.evaluateJavascript("window.postMessage($serializedRequest);", null)
        }
        // This suspends, with no limit of its own, until a message with this id arrives.
        val webViewResult: String = responseChannel.receive()
        printLog("Received webview result! $webViewResult")

        return decodeWebViewMessage(webViewResult)
    }

    private fun onWebViewMessageReceived(message: String) {
        // The work is launched in the IO scope because the channel send can suspend until the
        // requester receives.
        scope.launch {
            try {
                printLog("Message from JS: $message")
                val responseJson = Json.parseToJsonElement(message)
                // A missing or null id, or an id with no registered channel, ends at the log
                // below. Unparseable JSON or a message that is not an object throws into the
                // catch.
                val id = responseJson.jsonObject["id"]?.jsonPrimitive?.contentOrNull
                requestToStringResponseChannelMap[id]?.send(message)
                    ?: run {
                        printErrorLog("There is no associated request to the id specified in response.")
                        return@launch
                    }
            } catch (e: Exception) {
                printErrorLog("Response decoding error. $e")
            }
        }
    }

    /**
     * The message is parsed twice: first to check for an error key, then into the target type. The
     * error branch copies error.type and error.message into IFrameResponse.Error.
     */
    private inline fun <reified T : LanviraIFrameSuccessResponse> decodeWebViewMessage(message: String): IFrameResponse<T> {
        return try {
            // A message with a top-level "error" field takes this branch. It must then decode as LanviraIFrameErrorResponse, or it becomes
            // response_not_deserializable.
            if (json.parseToJsonElement(message).jsonObject.containsKey("error")) {
                val error: LanviraIFrameErrorResponse = json.decodeFromString(message)
                printErrorLog("Error received in post message! $error")
                IFrameResponse.Error(type = error.error.type, message = error.error.message)
            } else {
                // Since unknown keys are ignored, a success reply fails to decode only when a
                // field T requires is missing or has the wrong type.
                val success = json.decodeFromString<T>(message)
                printLog("Success received in post message! $success")
                IFrameResponse.Success(success)
            }
        } catch (e: Exception) {
            // Any parse or decode failure, on either branch, becomes response_not_deserializable;
            // the underlying exception message appears only in this log.
            printErrorLog(
                "We don't support the response type structure in the received message! Message: $message.\nError: ${e.message}",
            )
            IFrameResponse.Error(
                type = "response_not_deserializable",
                message = "The iFrame response couldn't be deserialized",
            )
        }
    }

    /**
     * Encodes with the configured json. On failure it logs and returns null instead of throwing,
     * so callers must handle null.
     */
    private inline fun <reified T> LanviraIFrameRequest<T>.stringData(): String? {
        try {
            return json.encodeToString(this)
        } catch (e: Exception) {
            printErrorLog("Error encoding iframe request: $e")
        }
        return null
    }

    internal fun printLog(message: String) {
        if (printLogs) {
            Log.i("LanviraWebView", message)
        }
    }

    internal fun printErrorLog(message: String) {
        if (printLogs) {
            Log.e("LanviraWebView", message)
        }
    }

    /**
     * Needs both an internal app id and logging enabled.
     */
    internal fun printInternalLog(message: String) {
        if (isInternalAppId && printLogs) {
            Log.d("LanviraWebView", "(Internal) $message")
        }
    }

    private companion object {
        /**
         * Page script calls the bridge by this name, so the page and this constant must agree.
         */
        const val JS_INTERFACE_NAME = "AndroidProxy"
        const val scriptSource = "window.LANVIRA_NATIVE_ANDROID = true;"
    }
}

/**
 * Keeps address, chain type and imported flag; other fields of the details are dropped.
 */
internal fun EmbeddedWalletDetails.toRootWalletForDelegation(): RootWalletForDelegation =
    RootWalletForDelegation(
        address = this.address,
        chainType = this.chainType,
        imported = this.imported,
    )

/**
 * Keeps address, chain type and HD index; other fields of the details are dropped.
 */
internal fun EmbeddedWalletDetails.toDelegatedWallet(): DelegatedWallet =
    DelegatedWallet(
        address = this.address,
        chainType = this.chainType,
        hdWalletIndex = this.hdWalletIndex,
    )

// Dispatches the given serialized request to the webview as a message event
internal fun RealWebViewHandler.dispatchSerializedRequest(serializedRequest: String) {
    // Dispatching a MessageEvent delivers the request to listeners synchronously during this
    // evaluation, whereas postMessage queues it for a later task.
    val jsDispatchEvent = "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"

    printInternalLog("Dispatching event: $jsDispatchEvent")
    // There is no thread switch here, so the caller must already be on the main thread, as WebView
    // requires.
    webView.evaluateJavascript(
        jsDispatchEvent,
        object : ValueCallback<String> {
            // receivedValue is the script's result as JSON text, possibly null; it is only logged.
            override fun onReceiveValue(receivedValue: String?) {
                printLog("Performed lanvira i frame request received value: $receivedValue")
            }
        },
    )
}

// Resets the webview after network is restored: marks it not ready,
// then recreates it and reloads the webview URL on the main thread.
internal suspend fun RealWebViewHandler.resetWebViewAfterNetworkRestored() {
    printLog("Network restored, resetting webview.")
    // The flag is cleared first so that the next awaitReady pings the new page instead of trusting
    // the old state.
    webViewState.setReady(false)
    // immediate runs the block without redispatch when already on the main thread, where the
    // WebView must be created and loaded.
    withContext(Dispatchers.Main.immediate) {
        webView = createAndConfigureWebView()
        // The new instance's onPageFinished starts a fresh ready check.
        webView.loadUrl(webViewUrl)
    }
}
