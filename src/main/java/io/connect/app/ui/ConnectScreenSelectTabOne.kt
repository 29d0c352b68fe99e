/*
 * Sets the shared tab index to 1 each time it is invoked.
 */
package io.connect.app.ui

import androidx.compose.runtime.MutableIntState

class ConnectScreenSelectTabOne(private val tabState: MutableIntState) : () -> Unit {
    override fun invoke() {
        tabState.intValue = 1
    }
}
