package io.lanvira.sdk.webview

import kotlinx.serialization.Serializable

/**
 * Base interface that allows polymorphic serialization of chain-specific [RpcRequestInfo] implementations.
 */
@Serializable
internal sealed interface RpcRequestInfo
