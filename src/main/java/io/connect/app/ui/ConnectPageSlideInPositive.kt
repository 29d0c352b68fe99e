/*
 * Returns half the size, with integer division, so 300 and 301 both give 150.
 */
package io.connect.app.ui

object ConnectPageSlideInPositive : (Int) -> Int {
    override fun invoke(it: Int): Int = it / 2
}
