/*
 * Lets UpdateChecker read and persist the single dismissed version code.
 */
package io.connect.app.update

/** Persists the user's dismissal of the offered update, by version code. */
interface UpdateStore {
    /** Version code last dismissed. */
    fun dismissedVersionCode(): Long
    fun saveDismissedVersionCode(code: Long)
}
