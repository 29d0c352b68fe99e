/*
 * Handles activation by marking the code as submitted and passing the current code text to the
 * activate action.
 */
package io.connect.app.ui

import androidx.compose.runtime.MutableState

class AccountPageActivateClick(
    private val actions: UiActions,
    private val submittedState: MutableState<Boolean>,
    private val codeState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The flag is set before the action runs, so it is already true during onActivateCode.
        submittedState.value = true
        actions.onActivateCode(codeState.value)
    }
}
