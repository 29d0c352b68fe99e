/*
 * Turns plan catalog data and purchase or trial failure reasons into string resources and the
 * numbers shown per plan. visible filters the catalog, while seats and trafficGb derive the
 * counters displayed for each plan. The two failure functions give every listed reason its own
 * message. Every function is pure and reads only the PlanOffer, plan id or reason passed in, so
 * the same input always gives the same result.
 */
package io.connect.app.ui

import io.connect.app.R
import io.connect.app.core.api.PlanOffer
import io.connect.app.purchase.PurchaseCoordinator
import io.connect.app.purchase.TrialCoordinator

/**
 * In visible, a limited offer whose offerRemaining is null or 0 is dropped, while plans without
 * offerTotal always stay; trafficGb truncates, so 1535 MB gives 1.
 */
object PlanCopy {

    /** The free-trial plan id. */
    const val TRIAL = "free"

    /** Display name for a catalog plan id; null for unknown ids. */
    fun nameRes(planId: String): Int? = when (planId) {
        "std1" -> R.string.plan_name_std1
        "std2" -> R.string.plan_name_std2
        "std500" -> R.string.plan_name_std500
        "std500q" -> R.string.plan_name_std500q
        "lite" -> R.string.plan_name_lite
        "start100" -> R.string.plan_name_start
        "intro100" -> R.string.plan_name_intro
        else -> null
    }

    /** A limited offer is a plan with a seat total. */
    fun isLimitedOffer(plan: PlanOffer): Boolean = plan.offerTotal != null

    /** The plans in catalog order, without limited offers that have no seats left. */
    fun visible(plans: List<PlanOffer>): List<PlanOffer> = plans.filter { !isLimitedOffer(it) || (it.offerRemaining ?: 0) > 0 }

    /** Summary text: the period variant when the plan states a traffic period. */
    fun summaryRes(plan: PlanOffer): Int = if (plan.trafficPeriodDays != null) R.string.plan_summary_period else R.string.plan_summary

    /** The plan's traffic in whole GB, rounded down. */
    fun trafficGb(plan: PlanOffer): Int = (plan.trafficMb / 1024).toInt()

    /**
     * Returns seats left and total as a pair, or null when the plan is not a limited offer.
     */
    fun seats(plan: PlanOffer): Pair<Int, Int>? {
        // A missing offerTotal exits early, in line with isLimitedOffer returning false.
        val total = plan.offerTotal ?: return null
        // Clamp for display only: a cached off-by-one against a fresh total must never render an impossible "3/2".
        val left = (plan.offerRemaining ?: 0).coerceIn(0, total)
        // Example: remaining 3 against total 2 gives 2 to 2, remaining -1 gives 0 to 2, and null
        // gives 0 to 2.
        return left to total
    }

    /** The message for each reason a purchase did not complete. */
    fun purchaseFailureRes(reason: PurchaseCoordinator.Reason): Int = when (reason) { PurchaseCoordinator.Reason.Network -> R.string.purchase_failed_network; PurchaseCoordinator.Reason.CheckoutUnavailable -> R.string.purchase_failed_unavailable; PurchaseCoordinator.Reason.TimedOut -> R.string.purchase_failed_timeout; PurchaseCoordinator.Reason.OrderGone -> R.string.purchase_failed_gone; PurchaseCoordinator.Reason.ActivationFailed -> R.string.purchase_failed_activation; PurchaseCoordinator.Reason.OfferUnavailable -> R.string.purchase_failed_offer }

    /** Whether the plan id is the free trial. */
    fun isTrial(plan: String?): Boolean = plan == TRIAL

    /** The message for each reason a trial activation failed. */
    fun trialFailureRes(reason: TrialCoordinator.Failure): Int = when (reason) { TrialCoordinator.Failure.Used -> R.string.trial_failed_used; TrialCoordinator.Failure.RateLimited -> R.string.trial_failed_rate; TrialCoordinator.Failure.SoldOut -> R.string.trial_failed_sold_out; TrialCoordinator.Failure.PromoInvalid -> R.string.trial_failed_promo_invalid; TrialCoordinator.Failure.PromoExpired -> R.string.trial_failed_promo_expired; TrialCoordinator.Failure.PromoUsedUp -> R.string.trial_failed_promo_used_up; TrialCoordinator.Failure.Generic -> R.string.trial_failed_generic }
}
