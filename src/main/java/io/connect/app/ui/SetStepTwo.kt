/*
 * A no-argument callback that always passes the fixed step value 2 to setStep.
 */
package io.connect.app.ui

import androidx.compose.runtime.MutableIntState

/** Moves the onboarding flow to step 2. */
class SetStepTwo(private val step: MutableIntState) : () -> Unit {
    override fun invoke() { setStep(step, 2) }
}
