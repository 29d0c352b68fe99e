/*
 * Holds the outcome of probing one site target and turns it into a single space-separated log
 * line. The target label and the verdict come first. Each optional field follows as key=value,
 * only when it is non-null and always in the same order.
 */
package io.connect.app.core.diag

/**
 * Outcome of running one [SiteTarget] through the proxied client.
 *
 * [logLine] renders the terse single line written to the on-device rolling log.
 */
data class ProbeResult(
    val target: SiteTarget,
    val verdict: ProbeVerdict,
    /** Duration of the probe, in milliseconds. */
    val millis: Long,
    val status: Int? = null,
    /** Value of the `cf-mitigated` response header, if any. */
    val cfMitigated: String? = null,
    val failedAt: ProbePhase? = null,
    /** Failure detail for the log. */
    val detail: String? = null,
    /** Country code of the exit node, if known. */
    val exitCountry: String? = null,
    /** A preview of the response body. */
    val bodyPreview: String? = null,
) {
    /**
     * One-line summary for the rolling log, e.g.
     * `chatgpt_web RESTRICTED 812ms status=403 cf-mitigated=challenge`.
     *
     * With [neutral] the target id is replaced by its position in [SiteTargets.ALL] and the body
     * preview is left out.
     */
    fun logLine(neutral: Boolean = false): String = buildString {
        // Neutral mode labels the target by its index in SiteTargets.ALL, so the third entry
        // becomes site2, and a target missing from that list becomes site-1.
        append(if (neutral) "site" + SiteTargets.ALL.indexOf(target) else target.id)
        append(' ').append(verdict)
        append(' ').append(millis).append("ms")
        // With status 403 and no other extras set, the line ends at status=403.
        if (status != null) append(" status=").append(status)
        if (cfMitigated != null) append(" cf-mitigated=").append(cfMitigated)
        if (failedAt != null) append(" at=").append(failedAt)
        if (detail != null) append(" detail=").append(detail)
        if (exitCountry != null) append(" exit=").append(exitCountry)
        // Only the body preview is dropped in neutral mode; detail and the exit country are still
        // written.
        if (!neutral && bodyPreview != null) append(" body=").append(bodyPreview)
    }
}
