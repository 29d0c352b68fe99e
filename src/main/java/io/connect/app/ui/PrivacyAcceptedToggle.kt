/*
 * Keeps the privacy consent state and hands every new checkbox value to setPrivacyAccepted with
 * it.
 */
package io.connect.app.ui

import androidx.compose.runtime.MutableState

/** Same role as [TermsAcceptedToggle], for the privacy consent checkbox. */
class PrivacyAcceptedToggle(private val privacyAccepted: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(accepted: Boolean) { setPrivacyAccepted(privacyAccepted, accepted) }
}
