/*
 * Wraps the invite lookup in a Result so callers branch on the outcome; only ApiError is captured,
 * and other exceptions still propagate.
 */
package io.connect.app.ui

import io.connect.app.core.api.ApiError
import io.connect.app.core.api.InviteInfo

/**
 * Loads the invite for [token]. Returns a [Result] wrapping the [io.connect.app.core.api.InviteInfo]
 * on success, or the [ApiError] on failure.
 */
internal suspend fun ConnectViewModel.loadInviteOutcome(token: String): Result<InviteInfo> = try {
    Result.success(api.invite(token))
} catch (e: ApiError) {
    Result.failure(e)
}
