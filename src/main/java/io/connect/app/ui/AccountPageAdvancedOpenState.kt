/*
 * Makes a new Boolean state that starts false; each call returns a separate, independent state.
 */
package io.connect.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object AccountPageAdvancedOpenState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
