/*
 * Current time in milliseconds, read through Clock rather than from the system directly.
 */
package rs.lib.mp.time

import rs.lib.mp.Clock

object TimeUtil {
    @JvmStatic
    fun now(): Long = Clock.currentTimeMillis()
}
