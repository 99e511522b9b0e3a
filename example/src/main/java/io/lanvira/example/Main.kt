package io.lanvira.example

import android.os.Looper
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the example app with Robolectric as its Android host (mvn -q -pl example -am compile exec:exec). */
fun main() {
    val result = JUnitCore.runClasses(RobolectricHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** The Android host: Robolectric only starts code through its runner, so the app is started from here. */
@RunWith(RobolectricTestRunner::class)
class RobolectricHost {
    @Test
    fun startApp() {
        val app = ExampleApp(RuntimeEnvironment.getApplication()) { println(it) }
        app.start()
        val run = CoroutineScope(Dispatchers.IO).async { app.run() }
        while (!run.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        run.getCompletionExceptionOrNull()?.let { throw it }
    }
}
