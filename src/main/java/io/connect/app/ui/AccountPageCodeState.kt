/*
 * Makes a new text state that starts as an empty string; each call returns a separate state.
 */
package io.connect.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object AccountPageCodeState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
