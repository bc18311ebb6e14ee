package app.obvoto.shared.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope

// Keeps the dragged row centred on the drag position and slightly translucent.
 internal class DraggedItemLayerBlock(
    private val isDragging : Boolean,
    private val state : LazyListState,
    private val key : (Any?) -> Any?,
    private val entry : Any?,
    private val centerDelegate : MutableFloatState
) : Function1<GraphicsLayerScope, Unit> {

    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        if (isDragging) {
            val item = state.layoutInfo.visibleItemsInfo.find {
                it.key == key(entry)
            }
            // Shift by the gap between the drag centre and the row's own midpoint; e.g. centre
            // 300, offset 200, size 80 gives 300 - (200 + 40) = 60.
            graphicsLayer.translationY = if (item != null) {
                centerValue(
                    centerDelegate
                ) - (item.offset.toFloat() + item.size.toFloat() / 2f)

            } else {
                // A row missing from the visible items gets no shift.
                0f
            }
            graphicsLayer.alpha = 0.92f
        }
    }
}
