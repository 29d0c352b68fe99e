/*
 * Returns a fifth of the width times dir, so 500 with dir -1 gives -100.
 */
package io.connect.app.ui

class ConnectScreenSlideIn(private val dir: Int) : (Int) -> Int {
    override fun invoke(it: Int): Int = it / 5 * dir
}
