package io.connect.app.core.api

/**
 * The body of a heartbeat request: the session token and the byte delta since the last tick.
 */
data class HeartbeatRequest(val sessionToken: String, val bytesDelta: Long)
