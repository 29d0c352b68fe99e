package io.connect.app.core.diag

/**
 * The fixed connectivity-check targets. The card shows all of them; the line-down status is derived from the
 * non-domestic ("exit path") subset only. Row order is the render order.
 */
public object SiteTargets {

    /** The exit-path target. */
    public const val EXIT_ID: String = "exit"

    public val ALL: List<SiteTarget> = listOf(
        SiteTarget(EXIT_ID, "Exit", "www.cloudflare.com", path = "", readBody = true),
        SiteTarget("google", "Google", "", path = "/generate_204", expect = setOf(204)),
        SiteTarget("youtube", "YouTube", "", path = "/generate_204", expect = setOf(204)),
        SiteTarget("chatgpt", "", "chatgpt.com"),
        SiteTarget("openai", "OpenAI API", "api.openai.com", path = "/v1/models", expect = setOf(401)),
        SiteTarget("telegram", "Telegram", "web.telegram.org"),
        SiteTarget("sberbank", "Sberbank", "www.sberbank.ru", domestic = true, tolerateUntrustedCert = true),
    )

    /**
     * Derived line-down verdict: true when every non-domestic target has a result, and each of those results
     * is FAILED at a phase other than [ProbePhase.LOCAL]. A missing result or any other outcome means the line
     * is not proven down. Domestic targets never count.
     */
    public fun isLineDown(results: Map<String, ProbeResult>): Boolean {
        val exitTargets = ALL.filter { !it.domestic }
        val allResults = exitTargets.mapNotNull { results[it.id] }
        return allResults.size == exitTargets.size &&
            allResults.all { it.verdict == ProbeVerdict.FAILED && it.failedAt != ProbePhase.LOCAL }
    }
}
