package io.connect.app.core.api

/**
 * What a successful activation returns: a session token plus the
 * [SubscriptionStatus] at the moment of issuance.
 */
data class ActivateResponse(
    val sessionToken: String,
    val subscription: SubscriptionStatus,
)
