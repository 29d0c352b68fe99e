/*
 * Converts a byte count into a display number plus a separate MB or GB unit, using binary units
 * and truncating at every step; callers render number and unit separately.
 */
package io.connect.app.ui

import java.text.DecimalFormatSymbols
import java.util.Locale

/** Formats a traffic byte count as a number and a separate unit (MB or GB). */
object TrafficText {

    enum class Scale { MB, GB }

    data class Amount(val number: String, val scale: Scale)

    private const val MIB = 1024L * 1024L
    private const val GIB = 1024L * MIB

    /** 1 MB = 2^20 bytes. Below 1 GiB the amount is whole MB, from 1 up to below 10 GiB it is GB
     *  with one decimal (truncated, locale decimal separator), from 10 GiB on it is whole GB. */
    fun amount(bytes: Long, locale: Locale): Amount {
        // Negative input is treated as zero, so it shows as 0 MB.
        val b = bytes.coerceAtLeast(0L)
        return when {
            b == 0L -> Amount("0", Scale.MB)
            b < MIB -> Amount("<1", Scale.MB) // under 1 MiB left
            b < GIB -> Amount("${b / MIB}", Scale.MB)
            b < 10L * GIB -> { // 1..<10 GiB: one decimal, truncated toward zero
                // Example: 1.55 GiB gives tenths 15, shown as 1.5; exactly 2 GiB gives 20, frac 0,
                // shown as 2.
                val tenths = b * 10 / GIB
                val whole = tenths / 10
                val frac = tenths % 10
                // The separator comes from the locale, so a German locale shows 1,5.
                Amount(if (frac == 0L) "$whole" else "$whole${DecimalFormatSymbols.getInstance(locale).decimalSeparator}$frac", Scale.GB)
            }
            else -> Amount("${b / GIB}", Scale.GB) // >= 10 GiB: whole GB, rounded DOWN
        }
    }

}
