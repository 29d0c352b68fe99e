/*
 * Chooses the AnimatedContent transition between page indices: the incoming page slides in
 * vertically and fades in while the outgoing page slides out the opposite edge and fades out, with
 * direction set by comparing indices.
 */
package io.connect.app.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith

// Moving to a later page slides the content one way, moving back slides it the other way.
object PlansPageTransition :
    (AnimatedContentTransitionScope<Int>) -> ContentTransform {
    /**
     * A higher target index, such as moving from 1 to 2, brings the new page up from below by its
     * full height and pushes the old one up; an equal or lower index reverses both.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<Int>): ContentTransform =
        if (scope.targetState > scope.initialState) {
            (slideInVertically(initialOffsetY = { it }) + fadeIn(initialAlpha = 0f))
                .togetherWith(slideOutVertically(targetOffsetY = { -it }) + fadeOut(targetAlpha = 0f))
        } else {
            (slideInVertically(initialOffsetY = { -it }) + fadeIn(initialAlpha = 0f))
                .togetherWith(slideOutVertically(targetOffsetY = { it }) + fadeOut(targetAlpha = 0f))
        }
}
