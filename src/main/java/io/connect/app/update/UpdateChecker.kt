/*
 * Decides whether to offer a newer release. check claims a once-per-interval slot under the lock,
 * fetches outside it and caches the validated answer, then defers to current. current filters the
 * cache through UpdatePolicy, using the installed code and the dismissed code read fresh from the
 * store. dismiss writes only the store, so the next current call drops that version.
 */
package io.connect.app.update

import io.connect.app.core.api.ReleaseInfo
import io.connect.app.core.api.UpdateApi
import java.util.concurrent.CancellationException

/**
 * Self-update availability, decoupled from Android and the real API so its policy is
 * unit-testable with a fake [UpdateApi], clock and store.
 *
 * It calls the update endpoint at most once per [minIntervalMs], and the result is cached
 * in memory. [check] throttles, fetches and caches; [current] answers from the cache
 * purely and applies [UpdatePolicy].
 */
class UpdateChecker(
    private val api: UpdateApi,
    private val store: UpdateStore,
    private val installedVersionCode: Long,
    /** Allowed download hosts (exact match). Empty disables offering. */
    private val allowedHosts: Set<String>,
    private val now: () -> Long,
    private val minIntervalMs: Long = UpdatePolicy.CHECK_INTERVAL_MS,
) {
    /**
     * Guards lastCheckAt and latest; the network fetch never runs while it is held.
     */
    private val lock = Any()
    /**
     * Time of the last claimed slot, set even if that fetch then fails; null until the first
     * check.
     */
    private var lastCheckAt: Long? = null
    private var latest: ReleaseInfo? = null

    /** A release we should offer to install. */
    data class Offer(val versionCode: Long, val versionName: String, val downloadUrl: String)

    /**
     * Resolves availability, throttled. Returns the offer only when something is newer
     * than installed, the option is set, and it is not dismissed.
     */
    fun check(): Offer? {
        // Option off → never call the update API.
        if (allowedHosts.isEmpty()) return null
        /**
         * The slot is consumed before fetching, so a failed fetch is not retried until the
         * interval has passed.
         */
        if (claimCheck()) {
            // An answer replaces the cache even when it is null, so a withdrawn or invalid release
            // clears an earlier offer.
            when (val result = fetch()) {
                is Fetched.Answer -> synchronized(lock) { latest = result.release }
                Fetched.Failed -> Unit // keep any previously cached offer
            }
        }
        return current()
    }

    /** The cached offer after policy filtering. Never calls the network. */
    fun current(): Offer? {
        val info = synchronized(lock) { latest } ?: return null
        val offer = UpdatePolicy.shouldOffer(info.versionCode, installedVersionCode, store.dismissedVersionCode())
        return if (offer) Offer(info.versionCode, info.versionName, info.downloadUrl) else null
    }

    /** Remember [versionCode] was dismissed so it is not offered again. */
    fun dismiss(versionCode: Long) = synchronized(lock) { store.saveDismissedVersionCode(versionCode) }

    /** Atomically reserves the single per-interval API call; returns whether to fetch. */
    private fun claimCheck(): Boolean = synchronized(lock) {
        val n = now()
        val last = lastCheckAt
        // Due on the first call, when the clock has gone backwards, or once the interval has
        // elapsed; with the 12 h default and last = 0, now = 43_200_000 is due and 43_199_999 is
        // not.
        val due = last == null || n < last || (n - last) >= minIntervalMs
        if (due) lastCheckAt = n
        due
    }

    private sealed interface Fetched {
        data class Answer(val release: ReleaseInfo?) : Fetched
        data object Failed : Fetched
    }

    /**
     * Runs outside the lock so a slow network does not block [current].
     * A release failing validation (unusable version or a disallowed/insecure URL)
     * is treated as "no update".
     */
    private fun fetch(): Fetched = try {
        val raw = api.latestRelease()
        // No release online → there is no update (not a failure).
        Fetched.Answer(raw?.takeIf(::isUsable))
    } catch (e: CancellationException) {
        throw e // never swallow cancellation
    } catch (_: Throwable) {
        // Any other throwable maps to Failed, which leaves the cache untouched.
        Fetched.Failed // network/parse boundary: availability is best-effort
    }

    private fun isUsable(r: ReleaseInfo): Boolean =
        UpdatePolicy.isValidVersionCode(r.versionCode) &&
            UpdatePolicy.isValidVersionName(r.versionName) &&
            UpdatePolicy.isAllowedDownloadUrl(r.downloadUrl, allowedHosts)
}
