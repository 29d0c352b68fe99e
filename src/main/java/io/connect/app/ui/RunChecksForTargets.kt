/*
 * Runs every site check at the same time in the caller's scope. Each blocking probe moves onto the
 * IO dispatcher, and its result is merged into the view model's state under the target's id.
 * Results therefore appear one by one, in the order the probes finish.
 */
package io.connect.app.ui

import io.connect.app.core.diag.DiagLog
import io.connect.app.core.diag.SiteProbe
import io.connect.app.core.diag.SiteTargets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Launches one concurrent probe per site target, logs each result and adds it to the state as soon as
 * that probe finishes.
 */
internal suspend fun CoroutineScope.runChecksForTargets(m: ConnectViewModel, probe: SiteProbe) {
    SiteTargets.ALL.forEach { target ->
        launch {
            val result = withContext(Dispatchers.IO) { runProbeResult(probe, target) }
            DiagLog.event("check", result.logLine(neutral = true))
            // Adding a pair to the map replaces any earlier result stored under the same target
            // id.
            m._state.value = m._state.value.copy(checkResults = m._state.value.checkResults + (target.id to result))
        }
    }
}
