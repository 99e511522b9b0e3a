/*
 * Keeps a ready flag in a StateFlow, so callers can read it or suspend until it becomes true.
 */
package io.lanvira.sdk.webview

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

internal class WebViewState {
    private val readyState = MutableStateFlow(false)

    fun isReady(): Boolean = readyState.value

    fun setReady(ready: Boolean) {
        readyState.value = ready
    }

    suspend fun awaitReady() {
        // Returns at once if the flag is already true.
        readyState.first { it }
    }
}
