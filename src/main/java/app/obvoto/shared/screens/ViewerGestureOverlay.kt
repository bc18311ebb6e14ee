/*
 * Lays out three composable slots in one box that fills the incoming maximum size: a start strip
 * on the leading edge, an end strip after the center gap, and a full-size feedback layer on top.
 * ViewerGestureRegions.fixedEdges gives the start, center and end widths from the total width and
 * the edge width in pixels.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

import app.obvoto.shared.gestures.ViewerGestureRegions

@Composable
internal fun ViewerGestureOverlay(
    modifier: Modifier,
    edgeWidth: Dp,
    start: @Composable () -> Unit,
    end: @Composable () -> Unit,
    feedback: @Composable () -> Unit,
) {
    // Keyed on edgeWidth, so the same policy object is reused across recompositions until the edge
    // width changes.
    val measurePolicy = remember(edgeWidth) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints,
            ): MeasureResult {
                val width = constraints.maxWidth
                val height = constraints.maxHeight
                val regions = ViewerGestureRegions.fixedEdges(width, edgeWidth.roundToPx())
                // The indexes follow the child order in the Layout content below (start, end,
                // feedback), so reordering those Boxes changes which slot gets which width.
                val startPlaceable = measurables[0].measure(
                    Constraints.fixed(regions.start, height),
                )
                val endPlaceable = measurables[1].measure(
                    Constraints.fixed(regions.end, height),
                )
                val feedbackPlaceable = measurables[2].measure(
                    Constraints.fixed(width, height),
                )
                return layout(width, height) {
                    // placeRelative mirrors x in right-to-left layouts, so the start strip moves
                    // to the right edge there.
                    startPlaceable.placeRelative(0, 0)
                    // The end edge sits after the start edge and the center region.
                    endPlaceable.placeRelative(regions.start + regions.center, 0)
                    // Placed last so it draws above both edge strips.
                    feedbackPlaceable.placeRelative(0, 0)
                }
            }
        }
    }
    Layout(
        modifier = modifier,
        measurePolicy = measurePolicy,
        content = {
            Box(contentAlignment = Alignment.TopStart) {
                start()
            }
            Box(contentAlignment = Alignment.TopStart) {
                end()
            }
            Box(contentAlignment = Alignment.Center) {
                feedback()
            }
        },
    )
}
