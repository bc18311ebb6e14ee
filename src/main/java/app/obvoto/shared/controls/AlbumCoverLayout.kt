/*
 * Composes up to four covers, each in a full-size Box keyed by its index. A remembered measure
 * policy asks AlbumCoverGeometry for each child's slot, measures the child at exactly that size
 * and places it there.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
internal fun AlbumCoverLayout(
    count: Int,
    modifier: Modifier = Modifier,
    gap: Dp = 0.dp,
    cover: @Composable (Int) -> Unit,
) {
    // The geometry only handles a 2x2 grid, so covers past the fourth are dropped.
    val visible = count.coerceIn(0, 4)
    // The policy is rebuilt only when the visible count or the gap changes; the gap becomes pixels
    // inside measurement, where density is known.
    val measurePolicy = remember(visible, gap) {
        MeasurePolicy { children, constraints ->
                val width = constraints.maxWidth
                val height = constraints.maxHeight
                val geometry = AlbumCoverGeometry(visible, width, height, gap.roundToPx())
                val slots = children.indices.map(geometry::slot)
                // Fixed constraints force every cover to exactly its slot size.
                val placeables = children.mapIndexed { index, measurable ->
                    measurable.measure(
                        Constraints.fixed(slots[index].width, slots[index].height),
                    )
                }
                // placeRelative mirrors the x positions in right-to-left layouts.
                layout(width, height) {
                    placeables.forEachIndexed { index, placeable ->
                        placeable.placeRelative(slots[index].x, slots[index].y)
                    }
                }
            }
    }
    Layout(
        content = {
            repeat(visible) { index ->
                key(index) {
                    Box(Modifier.fillMaxSize()) { cover(index) }
                }
            }
        },
        modifier = modifier.fillMaxSize(),
        measurePolicy = measurePolicy,
    )
}
