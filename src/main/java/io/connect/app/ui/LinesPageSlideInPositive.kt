/*
 * Returns half the size, so 300 and 301 both give 150.
 */
package io.connect.app.ui

object LinesPageSlideInPositive : (Int) -> Int {
    override fun invoke(it: Int): Int = it / 2
}
