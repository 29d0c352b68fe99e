/*
 * Copies each new text value straight into the shared code state.
 */
package io.connect.app.ui

import androidx.compose.runtime.MutableState

class AccountPageCodeChange(private val codeState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        codeState.value = it
    }
}
