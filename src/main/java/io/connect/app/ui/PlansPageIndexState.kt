/*
 * Supplies a new mutable integer state holding page index 0 each time it is invoked.
 */
package io.connect.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

object PlansPageIndexState : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(0)
}
