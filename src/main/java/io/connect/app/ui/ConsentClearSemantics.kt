/*
 * A stateless singleton, so every use hands clearAndSetSemantics the same lambda, leaving the node
 * with no semantics properties.
 */
package io.connect.app.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/** Empty semantics block for the consent check's `clearAndSetSemantics`: clears the inner
 *  semantics and sets nothing new. */
object ConsentClearSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
    }
}
