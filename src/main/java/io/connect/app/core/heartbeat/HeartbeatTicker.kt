package io.connect.app.core.heartbeat

import io.connect.app.core.api.ApiError
import io.connect.app.core.api.HeartbeatResult
import io.connect.app.core.api.SessionApi

/** Pure, single-threaded tick driver: delta accounting, usage/revocation dispatch, unreported-retry. */
public class HeartbeatTicker(
    private val api: SessionApi,
    private val sessionToken: () -> String?,
    private val cumulativeBytes: () -> Long,
    private val onUsage: (HeartbeatResult) -> Unit,
    /** Called once when revocation is detected (401, or the server's revoked or expired flag). */
    private val enforce: (Enforcement) -> Unit,
) {
    private var reported = 0L
    private var enforced = false

    public sealed interface Outcome {
        public data object Skipped : Outcome
        public data class Sent(val delta: Long, val result: HeartbeatResult) : Outcome
        public data class Failed(val error: Exception) : Outcome
        public data class Enforced(val reason: Enforcement) : Outcome
    }

    public fun tick(): Outcome {
        if (enforced) return Outcome.Skipped
        val token = sessionToken() ?: return Outcome.Skipped
        val now = cumulativeBytes()
        // Monotonic-jump guard: a delta can never be negative. A counter reset falls back to sending the
        // current total so usage is never silently dropped.
        val delta = if (now >= reported) now - reported else now.coerceAtLeast(0)
        return try {
            val result = api.heartbeat(token, bytesDelta = delta)
            reported = now
            onUsage(result)
            when {
                result.revoked -> trigger(Enforcement.REVOKED)
                result.expired -> trigger(Enforcement.EXPIRED)
                else -> Outcome.Sent(delta, result)
            }
        } catch (e: ApiError) {
            if (e is ApiError.Http && e.status == 401) {
                trigger(Enforcement.REVOKED)
            } else {
                Outcome.Failed(e)
            }
        }
    }

    public fun reset() {
        reported = 0
        enforced = false
    }

    private fun trigger(reason: Enforcement): Outcome {
        enforced = true
        enforce(reason)
        return Outcome.Enforced(reason)
    }

    public companion object {
        public const val INTERVAL_MS: Long = 30_000
        public const val FIRST_TICK_DELAY_MS: Long = 3_000
    }
}
