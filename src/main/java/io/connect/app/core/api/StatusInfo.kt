/*
 * Session status: remaining traffic, optional expiry, devices online and an expired flag.
 */
package io.connect.app.core.api

data class StatusInfo(
    val trafficRemaining: Long,
    val expiresAt: String?,
    val onlineDevices: Int,
    val expired: Boolean,
)
