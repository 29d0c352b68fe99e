/*
 * Keeps the terms consent state and forwards each checkbox value to setTermsAccepted with that
 * state.
 */
package io.connect.app.ui

import androidx.compose.runtime.MutableState

/** Toggle handler of the terms consent checkbox: stores the new checked value. */
class TermsAcceptedToggle(private val termsAccepted: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(accepted: Boolean) { setTermsAccepted(termsAccepted, accepted) }
}
