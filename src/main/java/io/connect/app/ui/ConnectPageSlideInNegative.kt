/*
 * Returns minus half the size, so 400 gives -200 and 401 also gives -200.
 */
package io.connect.app.ui

object ConnectPageSlideInNegative : (Int) -> Int {
    override fun invoke(it: Int): Int = -it / 2
}
