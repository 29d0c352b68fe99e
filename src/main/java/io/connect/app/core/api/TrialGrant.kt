package io.connect.app.core.api

/**
 * Результат [TrialApi.startTrial]: код і активація.
 * [promoApplied] — чи було застосовано промокод.
 */
data class TrialGrant(
    val code: String,
    val activated: ActivateResponse,
    val promoApplied: Boolean = false,
)
