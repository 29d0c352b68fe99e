/*
 * Supplies a new mutable string state each time it is invoked, starting with no text.
 */
package io.connect.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object TrialOfferPromoState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
