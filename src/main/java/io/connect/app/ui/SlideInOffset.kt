/*
 * Integer division runs first: width 1080 with dir 1 gives 216, dir -1 gives -216.
 */
package io.connect.app.ui

/** Enter offset for onboarding step changes: a fifth of the width, in the direction [dir]. */
class SlideInOffset(private val dir: Int) : (Int) -> Int {
    override fun invoke(fullWidth: Int): Int = fullWidth / 5 * dir
}
