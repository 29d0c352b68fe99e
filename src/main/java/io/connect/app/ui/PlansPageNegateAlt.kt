/*
 * Flips the sign like PlansPageNegate, so 250 gives -250.
 */
package io.connect.app.ui

private object PlansPageNegateAlt : (Int) -> Int {
    override fun invoke(it: Int): Int = -it
}
