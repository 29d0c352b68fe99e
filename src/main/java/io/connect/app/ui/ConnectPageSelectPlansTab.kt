/*
 * Opens the Plans tab by setting the shared tab index each time it is invoked.
 */
package io.connect.app.ui

import androidx.compose.runtime.MutableIntState

class ConnectPageSelectPlansTab(private val tabState: MutableIntState) : () -> Unit {
    override fun invoke() {
        tabState.intValue = Tab.Plans.ordinal
    }
}
