/*
 * Returns its input unchanged, so an offset of 400 stays 400.
 */
package io.connect.app.ui

private object PlansPageIdentity : (Int) -> Int {
    override fun invoke(it: Int): Int = it
}
