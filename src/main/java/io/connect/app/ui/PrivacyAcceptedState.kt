/*
 * Each invoke creates a new MutableState starting at false, so separate calls never share one
 * state.
 */
package io.connect.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Initial state of the privacy consent checkbox: unchecked. */
object PrivacyAcceptedState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> =
        mutableStateOf(false)
}
