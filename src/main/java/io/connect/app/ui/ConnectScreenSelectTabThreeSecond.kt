/*
 * Sets the shared tab index to 3, with the same effect as ConnectScreenSelectTabThreeFirst.
 */
package io.connect.app.ui

import androidx.compose.runtime.MutableIntState

class ConnectScreenSelectTabThreeSecond(private val tabState: MutableIntState) : () -> Unit {
    override fun invoke() {
        tabState.intValue = 3
    }
}
