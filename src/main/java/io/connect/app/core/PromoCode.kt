/*
 * Shapes a promo code before it is sent: normalize trims and upper-cases what the user typed (blank
 * gives null, meaning no promo), and isWellFormed checks the shape only. Invite codes are promo
 * codes too, so InviteCard checks a server invite with the same rule.
 */
package io.connect.app.core

import java.util.Locale

/**
 * Promo (and invite) codes: 4 to 32 characters of `A-Z` and `0-9`, in groups that single dashes
 * may join, e.g. `SPRING25` or `INV-7Q2K`. Whether a code is valid is the server's call.
 */
object PromoCode {

    private val SHAPE = Regex("[A-Z0-9]+(-[A-Z0-9]+)*")

    /** The typed code trimmed and upper-cased; null when nothing was typed. */
    fun normalize(input: String?): String? =
        input?.trim()?.uppercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }

    fun isWellFormed(code: String): Boolean = code.length in 4..32 && SHAPE.matches(code)
}
