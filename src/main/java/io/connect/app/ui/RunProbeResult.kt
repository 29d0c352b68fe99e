/*
 * Runs the given site probe against one target and returns its result directly.
 */
package io.connect.app.ui

import io.connect.app.core.diag.ProbeResult
import io.connect.app.core.diag.SiteProbe
import io.connect.app.core.diag.SiteTarget

internal suspend fun runProbeResult(probe: SiteProbe, target: SiteTarget): ProbeResult =
    probe.run(target)
