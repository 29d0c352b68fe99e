/*
 * Drives a two-step connection display: the in-between state is shown first, then the final one
 * after a fixed pause.
 */
package io.connect.app.ui

import io.connect.app.vpn.ConnectionState
import kotlinx.coroutines.delay

/** Shows the transitional connect/disconnect state, waits briefly, then shows the final state. */
internal suspend fun simulateConnectionSteps(m: ConnectViewModel, connect: Boolean) {
    val mid = if (connect) ConnectionState.CONNECTING else ConnectionState.DISCONNECTING
    val end = if (connect) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED
    m._state.value = m._state.value.copy(connection = mid)
    // Connecting holds for 1800 ms and disconnecting for 600 ms, and the call returns only once
    // the end state is set.
    delay(if (connect) 1800L else 600L)
    m._state.value = m._state.value.copy(connection = end)
}
