/*
 * Builds the transform used when the selected line changes. The new content slides in from half
 * the height below while fading in, and the old content slides up by half the height while fading
 * out.
 */
package io.connect.app.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import io.connect.app.config.LineSelector

object LinesPageTransition : (AnimatedContentTransitionScope<LineSelector.Line>) -> ContentTransform {
    /**
     * The same transform is returned whatever the initial and target lines are, so every change
     * moves in one direction.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<LineSelector.Line>): ContentTransform =
        (
            slideInVertically(initialOffsetY = LinesPageSlideInPositive) + fadeIn()
        ) togetherWith (
            slideOutVertically(targetOffsetY = LinesPageSlideOutNegative) + fadeOut()
        )
}
