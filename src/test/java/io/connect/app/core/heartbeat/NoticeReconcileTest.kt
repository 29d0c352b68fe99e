/*
 * Checks NoticeReconcile.afterStatus, which takes the stored notice, a fresh status and the
 * current time, and returns the notice to keep.
 */
package io.connect.app.core.heartbeat

import io.connect.app.core.api.StatusInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** How a status refresh sets, keeps and lifts the stored notice. */
class NoticeReconcileTest {
    private val now = 1_767_225_600_000L // 2026-01-01T00:00:00Z

    /**
     * By default the status has traffic and an expiry just over a day after now, and is not
     * expired.
     */
    private fun status(traffic: Long = 10, expiresAt: String? = "2026-01-02T00:00:00.5Z", expired: Boolean = false) =
        StatusInfo(traffic, expiresAt, 1, expired)

    @Test
    fun anExpiredStatusSetsTheNoticeAndAServiceableOneLiftsOnlyAnExpiryNotice() {
        // An expired status replaces even REVOKED with EXPIRED.
        assertEquals(Enforcement.EXPIRED, NoticeReconcile.afterStatus(Enforcement.REVOKED, status(expired = true), now))
        // A serviceable status lifts EXPIRED, and an absent expiry counts as serviceable.
        assertNull(NoticeReconcile.afterStatus(Enforcement.EXPIRED, status(), now))
        assertNull(NoticeReconcile.afterStatus(Enforcement.EXPIRED, status(expiresAt = null), now))
        // REVOKED is not lifted by a good status, and no notice is kept as none, even with zero
        // traffic.
        assertEquals(Enforcement.REVOKED, NoticeReconcile.afterStatus(Enforcement.REVOKED, status(), now))
        assertNull(NoticeReconcile.afterStatus(null, status(traffic = 0), now))
        // EXPIRED stays for zero traffic, for an expiry equal to now, and for an expiry that
        // cannot be parsed.
        for (stale in listOf(status(traffic = 0), status(expiresAt = "2026-01-01T00:00:00Z"), status(expiresAt = "soon"))) {
            assertEquals("$stale", Enforcement.EXPIRED, NoticeReconcile.afterStatus(Enforcement.EXPIRED, stale, now))
        }
    }
}
