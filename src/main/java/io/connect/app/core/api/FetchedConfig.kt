package io.connect.app.core.api

/**
 * One fetched config: the config payload, the credentials expiry (if any), and the traffic
 * remaining.
 */
data class FetchedConfig(
    val configJson: String,
    val expiresAt: String?,
    val trafficRemaining: Long,
)
