package io.connect.app.core.heartbeat

import io.connect.app.core.api.ApiError
import io.connect.app.core.api.HeartbeatResult
import io.connect.app.core.api.SessionApi
import io.connect.app.core.api.StatusInfo
import io.connect.app.core.heartbeat.HeartbeatTicker.Outcome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Delta accounting, retries and enforcement of the heartbeat, against a control plane written here. */
class HeartbeatTickerTest {
    /** Answers each heartbeat with the next of [answers] (a result, or an error to throw). */
    private class Api(vararg answers: Any) : SessionApi {
        private val answers = ArrayDeque(answers.toList())
        val sent = mutableListOf<Pair<String, Long>>()

        override fun heartbeat(sessionToken: String, bytesDelta: Long): HeartbeatResult {
            sent += sessionToken to bytesDelta
            return when (val a = answers.removeFirst()) {
                is Exception -> throw a
                else -> a as HeartbeatResult
            }
        }

        override fun status(sessionToken: String): StatusInfo = error("not a heartbeat")
    }

    private fun ok(revoked: Boolean = false, expired: Boolean = false) = HeartbeatResult(1_000, "2030-01-01T00:00:00Z", revoked, expired)

    @Test
    fun everyByteIsReportedOnceAcrossSkipsFailuresAndACounterReset() {
        var token: String? = null
        var bytes = 100L
        val usage = mutableListOf<HeartbeatResult>()
        val api = Api(ok(), ApiError.Http(500), ok(), ok(), ok())
        val ticker = HeartbeatTicker(api, { token }, { bytes }, { usage += it }, { error("enforced $it") })
        assertEquals(Outcome.Skipped, ticker.tick())
        token = "tok"
        bytes = 150
        assertEquals(Outcome.Sent(150, ok()), ticker.tick())
        bytes = 250
        assertTrue(ticker.tick() is Outcome.Failed)
        bytes = 300
        assertEquals(Outcome.Sent(150, ok()), ticker.tick())
        bytes = 40 // the counter started over
        assertEquals(Outcome.Sent(40, ok()), ticker.tick())
        bytes = 60
        ticker.tick()
        assertEquals(listOf(150L, 100, 150, 40, 20), api.sent.map { it.second })
        assertEquals(4, usage.size)
    }

    @Test
    fun a401OrTheServersFlagEnforcesOnceAndTickingStops() {
        val cases = listOf(ApiError.Http(401) to Enforcement.REVOKED, ok(revoked = true) to Enforcement.REVOKED, ok(expired = true) to Enforcement.EXPIRED)
        for ((answer, reason) in cases) {
            val enforced = mutableListOf<Enforcement>()
            val api = Api(answer, ok())
            val ticker = HeartbeatTicker(api, { "tok" }, { 0 }, {}, { enforced += it })
            assertEquals(Outcome.Enforced(reason), ticker.tick())
            assertEquals(Outcome.Skipped, ticker.tick())
            assertEquals(listOf(reason), enforced)
            assertEquals(1, api.sent.size)
        }
    }
}
