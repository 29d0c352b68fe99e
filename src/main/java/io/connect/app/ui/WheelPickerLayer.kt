/*
 * Graphics layer of one wheel picker row: the row fades with its distance from the centre band,
 * read from the list state each time the layer is drawn.
 */
package io.connect.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.graphics.GraphicsLayerScope
import kotlin.math.abs

/**
 * Sets the alpha of the row at [index] to 1 / (1 + distance), where distance counts rows between
 * it and the first visible row, fractional scroll included; [itemHeightPx] is one row's height.
 */
class WheelPickerLayer(
    private val listState: LazyListState,
    private val itemHeightPx: Float,
    private val index: Int,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(scope: GraphicsLayerScope) {
        val distance = index - listState.firstVisibleItemIndex - listState.firstVisibleItemScrollOffset / itemHeightPx
        scope.alpha = 1f / (1f + abs(distance))
    }
}
