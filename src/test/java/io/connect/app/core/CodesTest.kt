/*
 * Checks the two code normalizers: PromoCode trims, upper-cases and checks shape, while
 * ActivationCode strips separators.
 */
package io.connect.app.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CodesTest {

    @Test
    fun promoCodeIsTrimmedUpperCasedAndShapeChecked() {
        assertEquals("INV-7Q2K", PromoCode.normalize("  inv-7q2k\n"))
        assertNull(PromoCode.normalize(" \t "))
        assertNull(PromoCode.normalize(null))
        for (ok in listOf("SPRING25", "INV-7Q2K", "A-B-C-D", "ABCD", "X".repeat(32))) assertTrue(ok, PromoCode.isWellFormed(ok))
        // These show the shape: 4 to 32 upper-case ASCII letters or digits, with single dashes
        // only between groups.
        for (bad in listOf("ABC", "X".repeat(33), "spring25", "AB--CD", "-ABCD", "ABCD-", "AB CD", "ÄBCD", "")) {
            assertFalse(bad, PromoCode.isWellFormed(bad))
        }
    }

    @Test
    fun activationCodeDropsSpacesLineBreaksAndDashes() {
        assertEquals("AB12CD34EF56", ActivationCode.normalize(" ab12-cd34\n ef\t56 "))
        // Unlike PromoCode, nothing left gives an empty string, not null.
        assertEquals("", ActivationCode.normalize(" - \n"))
    }
}
