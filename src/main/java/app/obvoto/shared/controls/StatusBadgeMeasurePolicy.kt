/*
 * Lays out the selection, status and storage slots in that order, reading each slot's width from
 * its fixed size or, failing that, from its max intrinsic width. One factor from statusBadgeScale
 * then shrinks every slot's width and height alike. Each slot is placed at its own top offset, and
 * the whole layout is as wide as the incoming max width.
 */
package app.obvoto.shared.controls

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.math.roundToInt

internal class StatusBadgeMeasurePolicy(
    private val selectionSize: DpSize?,
    private val statusSize: DpSize?,
    private val storageSize: DpSize?,
    private val selectionStart: Dp,
    private val storageEnd: Dp,
    private val selectionTop: Dp,
    private val statusTop: Dp,
    private val storageTop: Dp,
    private val selecting: Boolean,
    private val hasStatus: Boolean,
    private val statusStart: Dp,
) : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        val rtl = layoutDirection == LayoutDirection.Rtl
        val sizes = listOf(selectionSize, statusSize, storageSize)
        // Measurables are matched to sizes by position, so there must be at most three, and they
        // must come in slot order.
        val naturalWidths = measurables.mapIndexed { index, measurable ->
            sizes[index]?.width?.roundToPx() ?: measurable.maxIntrinsicWidth(constraints.maxHeight)
        }
        val scale = statusBadgeScale(constraints.maxWidth.toFloat(), selectionStart.toPx(), storageEnd.toPx(), 2.dp.toPx(), naturalWidths[0].toFloat(), naturalWidths[1].toFloat(), naturalWidths[2].toFloat(), selecting, hasStatus)
        val places = measurables.mapIndexed { index, measurable ->
            val size = sizes[index]
            // Without a fixed size, the height is the min intrinsic height at the natural width,
            // and it is scaled the same way as the width. For example, a natural width of 40px at
            // scale 0.5 gives a maxWidth of 20px.
            val minHeightRequirement = if (size == null) measurable.minIntrinsicHeight(naturalWidths[index]) else size.height.roundToPx()
            measurable.measure(
                Constraints(
                    maxWidth = (naturalWidths[index] * scale).roundToInt().coerceAtLeast(0),
                    maxHeight = min((minHeightRequirement * scale).roundToInt().coerceAtLeast(0), constraints.maxHeight),
                )
            )
        }
        val gap = 2.dp.toPx()
        val leftX = selectionStart.roundToPx()
        val rightX = storageEnd.roundToPx()
        val tops = listOf(selectionTop.roundToPx(), statusTop.roundToPx(), storageTop.roundToPx())
        // The height is the lowest bottom edge among the slots, clamped to the constraints. For
        // example, a top of 16px and a height of 30px give 46.
        val contentHeight = places.indices.maxOf { places[it].height + tops[it] }.coerceIn(constraints.minHeight, constraints.maxHeight)
        return layout(constraints.maxWidth, contentHeight) {
            // With leftX 16, a selection width of 20 and a rounded gap of 5, the status starts at
            // x 41.
            val statusX = if (selecting) leftX + places[0].width + gap.roundToInt() else statusStart.roundToPx()
            // The storage x is measured back from the right edge and never goes below 0.
            val xs = listOf(leftX, statusX, (constraints.maxWidth - rightX - places[2].width).coerceAtLeast(0))
            places.forEachIndexed { index, placeable ->
                // Start offsets are mirrored for right-to-left layouts.
                val x = if (rtl) constraints.maxWidth - xs[index] - placeable.width else xs[index]
                placeable.place(x, tops[index])
            }
        }
    }
}
