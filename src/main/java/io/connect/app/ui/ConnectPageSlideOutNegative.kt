/*
 * Returns minus half the size, so 300 gives -150 and 301 also gives -150.
 */
package io.connect.app.ui

object ConnectPageSlideOutNegative : (Int) -> Int {
    override fun invoke(it: Int): Int = -it / 2
}
