/*
 * Turns a trial request into an installed profile. start first reuses a code held in the
 * PurchaseStore through Provisioning.activate; otherwise it checks the promo's shape and asks
 * TrialApi for a grant that Provisioning.install applies. Both paths run through attempt, which
 * maps success to Ready and any ApiError to a Failed reason via classify. The only local state
 * written is the trial-used mark, set on success or on a Used failure.
 */
package io.connect.app.purchase

import io.connect.app.core.PromoCode
import io.connect.app.core.api.ApiError
import io.connect.app.core.api.TrialApi

/**
 * Provisions the free-trial profile.
 *
 * A saved code is always preferred over asking for a new trial. [PurchaseStore.markTrialUsed] is
 * written once an attempt succeeds, or when the server reports the trial as already used.
 */
class TrialCoordinator(
    private val api: TrialApi,
    private val provisioning: Provisioning,
    private val store: PurchaseStore,
) {

    /** Why an attempt did not result in a profile. */
    enum class Failure {
        /** Server says this fingerprint already took the trial. */
        Used,
        /** We asked too often. */
        RateLimited,
        /** Trial is not available from the server. */
        SoldOut,
        /** The promo code is malformed or unknown. */
        PromoInvalid,
        /** The promo code has expired. */
        PromoExpired,
        /** The promo code has no redemptions left. */
        PromoUsedUp,
        /** Any other error. */
        Generic;
    }

    sealed interface Result {
        /** Profile installed. `promoApplied` lets the UI confirm a successful redeem. */
        data class Ready(val promoApplied: Boolean = false) : Result
        data class Failed(val reason: Failure, val detail: String? = null) : Result
    }

    companion object {
        /**
         * Matches the status and the server code together, so a 400 with an unrecognised code, or
         * a 403 other than trial_used, falls through to Generic. Any 429 is RateLimited whatever
         * its code. Example: status 400 with code promo_expired gives PromoExpired.
         */
        fun classify(e: ApiError): Failure = when {
            e !is ApiError.Http -> {
                // No HTTP response — we never reached the service.
                Failure.Generic
            }
            e.status == 403 && e.code == "trial_used" -> Failure.Used
            e.status == 429 -> Failure.RateLimited
            e.status == 503 && e.code == "trial_unavailable" -> Failure.SoldOut
            e.status == 400 && e.code == "promo_invalid" -> Failure.PromoInvalid
            e.status == 400 && e.code == "promo_expired" -> Failure.PromoExpired
            e.status == 400 && e.code == "promo_used_up" -> Failure.PromoUsedUp
            else -> Failure.Generic
        }
    }

    /** Whether the free path is on at all. */
    fun isOffered(): Boolean = try {
        api.trialAvailable()
    } catch (_: ApiError) {
        // Cannot reach the service: do not claim availability we cannot confirm.
        false
    }

    /**
     * Provisions the free-trial profile.
     *
     * @param promoInput optional promo string typed by the user. Ignored when a saved code exists.
     */
    fun start(
        deviceFingerprint: String,
        trialKey: String,
        promoInput: String? = null,
    ): Result {
        // Always prefer a code we already hold.
        store.loadCode()?.let { code ->
            return attempt {
                provisioning.activate(code, deviceFingerprint)
                // Activating a saved code never reports a promo, so Ready.promoApplied is false on
                // this path.
                false
            }
        }

        val promo = PromoCode.normalize(promoInput)
        // A null promo skips this check and the trial is requested without one. A malformed one
        // returns here before any network call.
        if (promo != null && !PromoCode.isWellFormed(promo)) {
            // Shape check only — the server owns validity.
            return Result.Failed(Failure.PromoInvalid, "promo malformed")
        }
        return attempt {
            val grant = api.startTrial(deviceFingerprint, trialKey, promo)
            provisioning.install(grant.code, grant.activated)
            grant.promoApplied
        }
    }

    /**
     * Only ApiError is caught, so any other exception from block reaches the caller. markTrialUsed
     * runs only after block returns normally.
     */
    private fun attempt(block: () -> Boolean): Result = try {
        val promoApplied = block()
        store.markTrialUsed()
        Result.Ready(promoApplied)
    } catch (e: ApiError) {
        val reason = classify(e)
        // The server already counts the trial as used, so remember that locally too.
        if (reason == Failure.Used) store.markTrialUsed()
        Result.Failed(reason, e.message)
    }
}
