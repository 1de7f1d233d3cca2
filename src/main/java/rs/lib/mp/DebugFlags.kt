/*
 * A process-wide switch, off unless code sets it at run time.
 */
package rs.lib.mp

object DebugFlags {
    /** Turns on checks meant for development, such as WeatherListAdapter.verifySingleCurrent. */
    var enabled = false
}
