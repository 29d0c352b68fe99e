/*
 * Opens the Account tab by setting the shared tab index each time it is invoked.
 */
package io.connect.app.ui

import androidx.compose.runtime.MutableIntState

class ConnectPageSelectAccountTab(private val tabState: MutableIntState) : () -> Unit {
    override fun invoke() {
        tabState.intValue = Tab.Account.ordinal
    }
}
