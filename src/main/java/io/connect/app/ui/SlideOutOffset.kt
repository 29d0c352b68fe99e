/*
 * Sign flipped from SlideInOffset: width 1080 with dir 1 gives -216, so the old step leaves left.
 */
package io.connect.app.ui

/** Exit offset for onboarding step changes: a fifth of the width, against the direction [dir]. */
class SlideOutOffset(private val dir: Int) : (Int) -> Int {
    override fun invoke(fullWidth: Int): Int = -fullWidth / 5 * dir
}
