/*
 * Sends every message to Android's log at info level under the given tag.
 */
package common.log

import android.util.Log

object Logger {
    @JvmStatic
    fun log(tag: String, message: String) {
        Log.i(tag, message)
    }
}
