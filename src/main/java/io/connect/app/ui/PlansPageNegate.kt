/*
 * Flips the sign of its input, so 400 gives -400.
 */
package io.connect.app.ui

private object PlansPageNegate : (Int) -> Int {
    override fun invoke(it: Int): Int = -it
}
