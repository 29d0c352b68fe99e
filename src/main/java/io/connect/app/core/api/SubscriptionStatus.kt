package io.connect.app.core.api

/** Статус підписки. */
data class SubscriptionStatus(
    val status: String,
    val plan: String,
    val expiresAt: String?,
    val trafficRemaining: Long,
    val maxOnlineDevices: Int,
)
