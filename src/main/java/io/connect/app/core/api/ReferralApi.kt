/*
 * Exposes one referral call that returns the caller's invite for a session token.
 */
package io.connect.app.core.api

/** Referral surface: the caller's own invite. */
interface ReferralApi {
    @Throws(ApiError.Malformed::class)
    fun invite(sessionToken: String): InviteInfo
}
