/*
 * Cleans an activation code as typed or pasted: spaces, line breaks and dashes are dropped and
 * letters upper-cased, so a code copied in groups or across lines reads the same as the bare one.
 */
package io.connect.app.core

import java.util.Locale

/** Activation codes are bare runs of upper-case letters and digits. */
object ActivationCode {

    /** [raw] without whitespace or dashes, upper-cased; blank when nothing else was typed. */
    fun normalize(raw: String): String =
        raw.filterNot { it.isWhitespace() || it == '-' }.uppercase(Locale.ROOT)
}
