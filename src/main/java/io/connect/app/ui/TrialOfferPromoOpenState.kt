/*
 * Supplies a new mutable boolean state each time it is invoked, starting as false.
 */
package io.connect.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object TrialOfferPromoOpenState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
