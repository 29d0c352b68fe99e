/*
 * Sets the shared tab index to 3 each time it is invoked.
 */
package io.connect.app.ui

import androidx.compose.runtime.MutableIntState

class ConnectScreenSelectTabThreeFirst(private val tabState: MutableIntState) : () -> Unit {
    override fun invoke() {
        tabState.intValue = 3
    }
}
