/*
 * Opens the Account tab, with the same effect as ConnectPageSelectAccountTab.
 */
package io.connect.app.ui

import androidx.compose.runtime.MutableIntState

class PlansPageSelectAccountTab(private val tabState: MutableIntState) : () -> Unit {
    override fun invoke() {
        tabState.intValue = Tab.Account.ordinal
    }
}
