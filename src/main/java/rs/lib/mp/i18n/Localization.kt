/*
 * Text lookup for the UI. format runs MessageFormat, so a literal apostrophe in a pattern must be
 * written as two.
 */
package rs.lib.mp.i18n

import java.text.MessageFormat

/**
 * English is the language the texts are written in, and the only one shipped, so a key is its own
 * translation.
 */
object Localization {
    fun translate(key: String): String = key

    /** Translates the pattern, then puts the arguments in its {0}, {1}, ... places. */
    fun format(pattern: String, vararg args: Any?): String = MessageFormat.format(translate(pattern), *args)
}
