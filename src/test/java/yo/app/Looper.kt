/*
 * A polling wait for Robolectric tests: each pass runs the pending main-looper tasks, then checks
 * the condition on the test thread.
 */
package yo.app

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the condition holds, letting background work finish in between. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // After 10 s check throws IllegalStateException "Timed out"; the 10 ms sleep gives IO
        // threads time to progress.
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        Thread.sleep(10)
    }
}
