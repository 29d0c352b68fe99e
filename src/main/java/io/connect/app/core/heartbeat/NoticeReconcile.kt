package io.connect.app.core.heartbeat

import io.connect.app.core.api.JsonCodec
import io.connect.app.core.api.StatusInfo

/**
 * Reconciles the revoked notice with the panel state after each status refresh. An expired status always
 * yields [Enforcement.EXPIRED]; a stale expiry notice is lifted once the device is serviceable again, which
 * means traffic remaining above zero and an unset or still-future, parseable expiry. Any other notice stays.
 */
public object NoticeReconcile {
    public fun afterStatus(
        current: Enforcement?,
        status: StatusInfo,
        nowMillis: Long,
    ): Enforcement? = when {
        status.expired -> Enforcement.EXPIRED
        current != Enforcement.EXPIRED -> current
        else -> if (serviceable(status, nowMillis)) null else current
    }

    private fun serviceable(status: StatusInfo, nowMillis: Long): Boolean {
        if (status.trafficRemaining <= 0L) return false
        val expiresAt = status.expiresAt ?: return true
        val expiry = JsonCodec.parseIso8601Millis(expiresAt) ?: return false
        return expiry > nowMillis
    }
}
