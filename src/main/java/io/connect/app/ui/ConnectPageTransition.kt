/*
 * Builds the content transform for Int-keyed animated content, combining a vertical slide by half
 * the height with a fade. The direction comes from comparing the target page index with the
 * initial one, and the entering and exiting content move in opposite directions.
 */
package io.connect.app.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith

object ConnectPageTransition :
    (AnimatedContentTransitionScope<Int>) -> ContentTransform {
    override fun invoke(scope: AnimatedContentTransitionScope<Int>): ContentTransform {
        // Equal indices count as not forward, so they take the backward branch.
        val forward = scope.targetState > scope.initialState
        // Going from 1 to 2 with height 600, the new page starts 300 px below and rises, and the
        // old page leaves 300 px upward. Going from 2 to 1, both directions flip.
        return if (forward) {
            (
                slideInVertically(
                    initialOffsetY = ConnectPageSlideInPositive,
                ) + fadeIn()
            ) togetherWith (
                slideOutVertically(
                    targetOffsetY = ConnectPageSlideOutNegative,
                ) + fadeOut()
            )
        } else {
            (
                slideInVertically(
                    initialOffsetY = ConnectPageSlideInNegative,
                ) + fadeIn()
            ) togetherWith (
                slideOutVertically(
                    targetOffsetY = ConnectPageSlideOutPositive,
                ) + fadeOut()
            )
        }
    }
}
