package io.lanvira.sdk

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import io.lanvira.logging.LanviraLogLevel
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric runs a test on the main thread: the SDK call runs on another dispatcher while the
 * main looper is idled, until it finishes or [seconds] pass.
 */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T> runSdk(seconds: Int = 60, block: suspend () -> T): T {
    val call = CoroutineScope(Dispatchers.IO).async { block() }
    val deadline = System.currentTimeMillis() + seconds * 1000L
    while (!call.isCompleted) {
        check(System.currentTimeMillis() < deadline) { "SDK call did not finish in $seconds s" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return call.getCompleted()
}

fun newAppId(): String = "app-" + UUID.randomUUID()

fun initLanvira(appId: String = newAppId(), config: (LanviraConfig) -> LanviraConfig = { it }): Lanvira =
    Lanvira.init(
        RuntimeEnvironment.getApplication(),
        config(LanviraConfig(appId = appId, appClientId = "client-1", logLevel = LanviraLogLevel.VERBOSE)),
    )
