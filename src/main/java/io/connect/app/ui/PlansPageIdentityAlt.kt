/*
 * Returns its input unchanged like PlansPageIdentity, so 250 stays 250.
 */
package io.connect.app.ui

private object PlansPageIdentityAlt : (Int) -> Int {
    override fun invoke(it: Int): Int = it
}
