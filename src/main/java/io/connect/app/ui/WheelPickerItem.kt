/*
 * Draws one row of a wheel picker as a fixed-height, full-width box with centered text, whose
 * graphics layer comes from a WheelPickerLayer built from the list state, the pixel item height
 * and this row's index.
 */
package io.connect.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

@Composable
fun WheelPickerItem(
    items: List<String>,
    index: Int,
    itemHeight: Dp,
    listState: LazyListState,
    itemHeightPx: Float,
    textStyle: TextStyle,
) {
    // Throws if index is outside items, so callers must pass an index within the list.
    val label = items[index]
    // The layer block is only rebuilt when the list state, item size or index changes.
    val layer = remember(listState, index, itemHeightPx) {
        WheelPickerLayer(listState, itemHeightPx, index)
    }
    Box(
        modifier = Modifier
            .height(itemHeight)
            .fillMaxWidth()
            .graphicsLayer(layer),
        contentAlignment = Alignment.Center,
    ) {
        // The explicit color overrides any color set in textStyle.
        Text(text = label, color = Palette.Ink, style = textStyle)
    }
}
