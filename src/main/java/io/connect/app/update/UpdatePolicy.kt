/*
 * Holds the pure rules behind update offers: when a version is newer and not dismissed, which
 * version codes and names are usable, and which download URLs are HTTPS on an exactly allowed
 * host. UpdateChecker runs the validators on each fetched release and shouldOffer on the cached
 * one.
 */
package io.connect.app.update

import java.util.Locale

/** Pure, Android-free update rules. */
object UpdatePolicy {
    /** Minimum interval between in-app update-check API calls (12 h). */
    const val CHECK_INTERVAL_MS: Long = 12L * 60 * 60 * 1000

    /**
     * A version is offered only when it is strictly newer than the installed version and
     * the user has not dismissed it. Dismissal is per version code (a newer code
     * still shows).
     */
    fun shouldOffer(latest: Long, installed: Long, dismissed: Long): Boolean =
        latest > installed && latest != dismissed

    /**
     * Checked before the regex in hostOf, so over-long input is rejected without matching.
     */
    const val MAX_URL_LENGTH = 2048

    // Host: alphanumeric at both ends, letters, digits, dots and hyphens in between.
    const val HOST_PATTERN = "[A-Za-z0-9]([A-Za-z0-9.-]*[A-Za-z0-9])?"
    /**
     * Used by parseAllowedHosts, so an entry with an underscore, a leading dot or a trailing
     * hyphen is dropped.
     */
    private val HOST_RE = Regex(HOST_PATTERN)

    // `https://host` optionally followed by a path, query or fragment; no userinfo or port.
    private val DOWNLOAD_URL =
        Regex("https://($HOST_PATTERN)(?:[/?#][A-Za-z0-9\\-._~:/?#@!\$&'()*+,;=%]*)?")

    /** Parses a comma-separated host list into normalized, well-formed hosts. */
    fun parseAllowedHosts(raw: String): Set<String> =
        raw.split(',')
            .map { it.trim().lowercase(Locale.ROOT) }
            .filter { it.isNotEmpty() && HOST_RE.matches(it) }
            .toSet()

    /**
     * Lowercased `host` from a `https://host[/path]` download URL, or null when the URL is
     * not a safe download URL. Plain `http://` is never allowed (must be HTTPS).
     */
    fun hostOf(url: String): String? {
        if (url.length > MAX_URL_LENGTH) return null
        // Group 1 is the whole host; a port or userinfo leaves a character other than a path
        // separator after the host, so such URLs fail to match.
        return DOWNLOAD_URL.matchEntire(url)?.groupValues?.get(1)?.lowercase(Locale.ROOT)
    }

    /**
     * True when [url] looks like a safe download URL: `https://` plus a plausible host.
     * NOTE: this does NOT verify the host against the allowed list — use
     * [isAllowedDownloadUrl] before passing a URL to the downloader.
     */
    fun isSafeDownloadUrl(url: String): Boolean = hostOf(url) != null

    /**
     * True when [url] is downloadable: a safe HTTPS download URL whose host exactly matches
     * an allowed host. A malformed/unsafe URL or a disallowed host is rejected.
     */
    fun isAllowedDownloadUrl(url: String, allowedHosts: Set<String>): Boolean {
        val host = hostOf(url) ?: return false
        // hostOf lowercases, so only lowercase entries, as parseAllowedHosts yields, can match; an
        // empty set rejects every URL.
        return allowedHosts.any { host == it }
    }

    // Letters, digits, dots, plus, underscore, hyphen; starts alphanumeric, at most 32 chars.
    private val VERSION_NAME = Regex("[0-9A-Za-z][0-9A-Za-z.+_-]{0,31}")
    fun isValidVersionName(name: String): Boolean = name.matches(VERSION_NAME)

    /** A usable version code: positive and at most [MAX_VERSION_CODE]. */
    const val MAX_VERSION_CODE: Long = 2_100_000_000L
    /**
     * Accepts 1 through 2_100_000_000; zero and negative codes are rejected.
     */
    fun isValidVersionCode(code: Long): Boolean = code in 1..MAX_VERSION_CODE
}
