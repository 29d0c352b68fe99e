/*
 * Graphics layer block that sets the layer's Z rotation, in degrees, from the given float state
 * each time the block runs.
 */
package io.connect.app.ui

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

class SectionToggleRotationLayer(private val rot: State<Float>) :
    (GraphicsLayerScope) -> Unit {
    override fun invoke(g: GraphicsLayerScope) {
        g.rotationZ = rot.value
    }
}
