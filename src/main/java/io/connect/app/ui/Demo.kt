/*
 * Holds fixed placeholder values for a demo mode that is switched off, and each value is empty,
 * zero or null.
 */
package io.connect.app.ui

import io.connect.app.core.api.InviteInfo
import io.connect.app.core.api.PlanOffer
import io.connect.app.core.diag.ProbeResult

/** Demo mode: unavailable, with empty placeholder values and data. */
object Demo {
    /**
     * Because this is a compile-time false constant, code that branches on it always takes the
     * non-demo path.
     */
    const val AVAILABLE = false

    const val CODE = ""
    const val DAYS_LEFT = 0L
    const val PLAN = ""
    const val TRAFFIC_LEFT = 0L
    const val CONFIG = ""

    val invite: InviteInfo? = null

    val plans: List<PlanOffer> = emptyList()

    val delays: Map<String, Int> = emptyMap()

    val checks: List<ProbeResult> = emptyList()
}
