/*
 * Declares the session calls, keyed by a session token, for heartbeat and status.
 */
package io.connect.app.core.api

/** Сесійні виклики. */
interface SessionApi {
    @Throws(ApiError.Malformed::class)
    fun heartbeat(sessionToken: String, bytesDelta: Long): HeartbeatResult

    @Throws(ApiError.Malformed::class)
    fun status(sessionToken: String): StatusInfo
}
