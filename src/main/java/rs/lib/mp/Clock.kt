/*
 * Wall-clock time in milliseconds since the epoch, read from the system.
 */
package rs.lib.mp

object Clock {
    @JvmStatic
    fun currentTimeMillis(): Long = System.currentTimeMillis()
}
