/*
 * Builds the slide-and-fade transform for the onboarding step animation by comparing the target
 * and initial step numbers, then hands the resulting direction to SlideInOffset and SlideOutOffset
 * so the entering and leaving steps move together.
 */
package io.connect.app.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith

/** Onboarding step transition: moving forward slides in from the right and fades in,
 *  moving back does the opposite. */
object OnboardingTransition : (AnimatedContentTransitionScope<Int>) -> ContentTransform {
    override fun invoke(scope: AnimatedContentTransitionScope<Int>): ContentTransform = scope.run {
        // Equal steps count as backward and give -1; going from step 1 to 2 gives 1, so the new
        // step enters from plus a fifth of the width.
        val dir = if (targetState > initialState) 1 else -1
        (slideInHorizontally(initialOffsetX = SlideInOffset(dir)) + fadeIn(initialAlpha = 0f)) togetherWith
            (slideOutHorizontally(targetOffsetX = SlideOutOffset(dir)) + fadeOut(targetAlpha = 0f))
    }
}
