package io.connect.app.core.api

/**
 * One purchasable plan: traffic, duration, price and currency, with optional traffic period
 * and limited-offer counters.
 */
data class PlanOffer(
    val planId: String,
    val title: String,
    val trafficMb: Long,
    val durationDays: Int,
    val price: Double?,
    val currency: String,
    // Null when the plan has no traffic period.
    val trafficPeriodDays: Int? = null,
    // Limited-offer counters; null when absent.
    val offerRemaining: Int? = null,
    val offerTotal: Int? = null,
)
