/*
 * Decides whether the invite card may appear and which of four states it shows. eligible weighs
 * subscription, plan, enforcement notice and expiry, and view then ranks those flags with the
 * loaded invite. isUsable checks that the invite's code and link agree, and isPermanent classifies
 * API errors.
 */
package io.connect.app.ui

import io.connect.app.core.PromoCode
import io.connect.app.core.api.ApiError
import io.connect.app.core.api.InviteInfo
import io.connect.app.core.heartbeat.Enforcement

// Decides whether the invite card may be shown and in which state.
object InviteCard {

    fun eligible(
        hasSubscription: Boolean,
        plan: String?,
        notice: Enforcement?,
        expiresAtMillis: Long?,
        nowMillis: Long,
    ): Boolean {
        // Missing subscriptions and trial plans never see the card, whatever the notice or expiry.
        if (!hasSubscription || PlanCopy.isTrial(plan)) return false
        // A revoked notice hides the card. Otherwise a missing expiry counts as eligible and a set
        // one must lie strictly in the future, so an expiry of 1000 with now at 1000 is not
        // eligible.
        return when (notice) {
            Enforcement.REVOKED -> false
            else -> expiresAtMillis?.let { it > nowMillis } ?: true
        }
    }

    enum class View { Hidden, Loading, Failed, Ready }

    fun view(
        eligible: Boolean,
        info: InviteInfo?,
        loading: Boolean,
        failed: Boolean,
        unavailable: Boolean,
    ): View = when {
        // The order of these branches sets priority: hidden beats ready, and ready beats both
        // loading and failed.
        !eligible -> View.Hidden
        unavailable -> View.Hidden
        info != null && isUsable(info) -> View.Ready   // an unusable invite falls through to the states below
        // When loading and failed are both true, Loading wins, and with neither set the card still
        // shows Loading.
        loading -> View.Loading
        failed -> View.Failed
        else -> View.Loading
    }

    fun isUsable(info: InviteInfo): Boolean =
        PromoCode.isWellFormed(info.code) &&
            info.link.startsWith("https://") &&
            info.link.none { it.isWhitespace() } &&
            info.link.endsWith("c=${info.code}")

    // 401, 403 and 503 "referral_unavailable" count as permanent failures.
    fun isPermanent(e: ApiError): Boolean = e is ApiError.Http &&
        (e.status == 401 || e.status == 403 || (e.status == 503 && e.code == "referral_unavailable"))
}
