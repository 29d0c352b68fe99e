/*
 * Drives HeartbeatTicker against an Api whose every heartbeat throws the next queued error. The
 * test checks which deltas are sent, that a 401 produces one REVOKED enforcement, and that later
 * ticks are skipped.
 */
package io.connect.app.core.heartbeat

import io.connect.app.core.api.ApiError
import io.connect.app.core.api.HeartbeatResult
import io.connect.app.core.api.SessionApi
import io.connect.app.core.api.StatusInfo
import io.connect.app.core.heartbeat.HeartbeatTicker.Outcome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The heartbeat's delta accounting, retries and enforcement, against a control plane that refuses. */
class HeartbeatTickerTest {
    /** Throws each heartbeat the next of [errors]. */
    private class Api(vararg errors: ApiError) : SessionApi {
        /**
         * Errors are thrown in order. An extra heartbeat would fail on the empty queue.
         */
        private val errors = ArrayDeque(errors.toList())
        val sent = mutableListOf<Pair<String, Long>>()

        override fun heartbeat(sessionToken: String, bytesDelta: Long): HeartbeatResult {
            sent += sessionToken to bytesDelta
            throw errors.removeFirst()
        }

        /**
         * The ticker must not ask for status in this test.
         */
        override fun status(sessionToken: String): StatusInfo = error("not a heartbeat")
    }

    @Test
    fun unsentBytesAreCarriedThroughFailuresAndA401EnforcesOnceAndTickingStops() {
        var token: String? = null
        var bytes = 100L
        val enforced = mutableListOf<Enforcement>()
        val api = Api(ApiError.Http(500), ApiError.Network("down"), ApiError.Http(401))
        // The arguments are the api, the token source, the byte counter, a usage callback that
        // must not run after a refusal, and the enforcement sink.
        val ticker = HeartbeatTicker(api, { token }, { bytes }, { error("usage from a refusal") }, { enforced += it })
        // With no token, nothing is sent.
        assertEquals(Outcome.Skipped, ticker.tick())
        token = "tok"
        bytes = 150
        assertTrue(ticker.tick() is Outcome.Failed)
        bytes = 250
        // The sent values 150, 250 and 300 are whole counter readings. No failure moved the
        // baseline, so unsent bytes accumulate.
        assertTrue(ticker.tick() is Outcome.Failed)
        bytes = 300
        assertEquals(Outcome.Enforced(Enforcement.REVOKED), ticker.tick())
        // After the 401, ticks are skipped and nothing more is sent.
        assertEquals(Outcome.Skipped, ticker.tick())
        assertEquals(listOf("tok" to 150L, "tok" to 250L, "tok" to 300L), api.sent)
        assertEquals(listOf(Enforcement.REVOKED), enforced)
    }
}
