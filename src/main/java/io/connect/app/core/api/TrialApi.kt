/*
 * Declares the trial calls: checking availability, then starting one with an optional promo code.
 */
package io.connect.app.core.api

/** Пробний період (див. [TrialGrant]). */
interface TrialApi {
    /** Чи доступний зараз пробний період. */
    @Throws(ApiError.Malformed::class)
    fun trialAvailable(): Boolean

    fun startTrial(deviceFingerprint: String, trialKey: String, promoCode: String? = null): TrialGrant
}
