/*
 * Builds a horizontal slide plus fade for Int-keyed tab content, where the entering and exiting
 * content each move a fifth of the width in opposite directions. A single signed dir factor drives
 * both offset functions, so one expression covers both directions.
 */
package io.connect.app.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith

object ConnectScreenHorizontalSlide :
    (AnimatedContentTransitionScope<Int>) -> ContentTransform {
    override fun invoke(scope: AnimatedContentTransitionScope<Int>): ContentTransform {
        // When the indices are equal, this is false, so dir becomes -1.
        val forward = scope.targetState > scope.initialState
        // Slide direction follows whether the tab index increases or decreases
        val dir = if (forward) 1 else -1
        // Going from 0 to 2 with width 1000 gives dir 1, so the new content starts at +200 and the
        // old content exits to -200. The reverse change swaps the signs.
        return (
            slideInHorizontally(
                initialOffsetX = ConnectScreenSlideIn(dir),
            ) + fadeIn()
        ) togetherWith (
            slideOutHorizontally(
                targetOffsetX = ConnectScreenSlideOut(dir),
            ) + fadeOut()
        )
    }
}
