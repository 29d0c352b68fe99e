/*
 * Turns the engine's delay-test groups into per-line delays in the UI state.
 */
package io.connect.app.ui

import io.connect.app.config.LineDelays

/** Maps the engine's delay-test groups onto the current lines' tags and stores the resulting delays. */
internal suspend fun applyLineDelays(m: ConnectViewModel, groups: List<LineDelays.Group>) {
    // The tags come from the lines held in state at call time, in their list order.
    val tags = m._state.value.lines.map { it.tag }
    m._state.value = m._state.value.copy(lineDelays = LineDelays.from(groups, tags))
}
