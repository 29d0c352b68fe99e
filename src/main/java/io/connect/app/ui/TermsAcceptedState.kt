/*
 * Every call returns its own new unchecked MutableState, independent of any earlier one for terms
 * consent.
 */
package io.connect.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Initial state of the terms consent checkbox: unchecked. */
object TermsAcceptedState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> =
        mutableStateOf(false)
}
