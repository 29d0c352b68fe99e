/*
 * Declares a single call that returns the currently published release.
 */
package io.connect.app.core.api

/** Найновіший реліз. */
interface UpdateApi {
    fun latestRelease(): ReleaseInfo?
}
