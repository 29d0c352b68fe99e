/*
 * Holds one heartbeat reply and derives whether the session must end.
 */
package io.connect.app.core.api

/**
 * The heartbeat outcome: traffic left, expiry, and whether the account was revoked or expired,
 * so the caller can disconnect.
 */
data class HeartbeatResult(
    val trafficRemaining: Long,
    val expiresAt: String?,
    val revoked: Boolean,
    val expired: Boolean,
) {
    /**
     * True if either flag is set, so one is enough to disconnect.
     */
    val shouldDisconnect: Boolean get() = revoked || expired
}
