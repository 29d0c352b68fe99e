/*
 * Cross-fades between String-keyed contents with no slide, running the fade-in and the fade-out
 * together.
 */
package io.connect.app.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith

object MovePhoneSectionTransition : (AnimatedContentTransitionScope<String>) -> ContentTransform {
    /**
     * Every pair of keys gets the same transform, built from the default fadeIn and fadeOut
     * arguments.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<String>): ContentTransform =
        (
            fadeIn()
        ) togetherWith (
            fadeOut()
        )
}
