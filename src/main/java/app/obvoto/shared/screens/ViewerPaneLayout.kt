/*
 * Splits the box along one axis into two panes, with a divider centred on their boundary and an
 * optional settings control. The measure policy gets pane sizes from ViewerSplitGeometry.measure,
 * measures each slot at exact constraints and places it by its offset along that axis. The two
 * panes together fill the axis, and the divider overlaps them instead of taking its own space. The
 * axis length is reported through onResizableExtent on each measure pass.
 */
package app.obvoto.shared.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.min

// Lays out the viewer panes side by side or stacked, with a divider between
// them, using one policy. When neither `enabled` nor `retainHiddenPane` is set,
// only the first pane is composed and it fills the whole body. Slot 0 is the
// first pane, slot 1 the second, slot 2 the divider, slot 3 the optional
// bottom settings control.
@Composable
fun ViewerPaneLayout(
    enabled: Boolean,
    stacked: Boolean,
    firstFraction: Float,
    swapped: Boolean,
    modifier: Modifier = Modifier,
    retainHiddenPane: Boolean = false,
    onResizableExtent: (Int) -> Unit = {},
    first: @Composable () -> Unit,
    second: @Composable () -> Unit,
    divider: @Composable () -> Unit,
    bottomSettings: (@Composable () -> Unit)? = null,
) {
    // Keeping the second pane and divider composed while disabled lets retainHiddenPane preserve
    // their state; they are then measured at zero length along the axis.
    val allSlots = enabled || retainHiddenPane
    val slots = buildList {
        add(first)
        if (allSlots) { add(second); add(divider) }
        // Settings is added only when enabled, which also means allSlots, so measurables index 3
        // is always that control.
        if (enabled && bottomSettings != null) add(bottomSettings)
    }
    Layout(
        contents = slots,
        modifier = modifier,
        measurePolicy = androidx.compose.runtime.remember(
            stacked, enabled, firstFraction, swapped, allSlots, onResizableExtent,
        ) { object : androidx.compose.ui.layout.MultiContentMeasurePolicy {
        fun sized(width: Int, height: Int, extent: Int) =
            if (stacked) Constraints.fixed(width, extent) else Constraints.fixed(extent, height)

        override fun androidx.compose.ui.layout.MeasureScope.measure(
            measurables: List<List<Measurable>>,
            constraints: Constraints,
        ): MeasureResult {
            val width = constraints.maxWidth
            val height = constraints.maxHeight
            val extent = if (stacked) height else width
            // Example: extent 1000, fraction 0.4 and a 56px divider give first 400, second 600 and
            // divider 56. When disabled, Bounds(extent, 0, 0) lets the first pane fill everything.
            val bounds = when {
                enabled -> ViewerSplitGeometry.measure(
                    extent,
                    ViewerSplitGeometry.DIVIDER_DP.dp.roundToPx(),
                    firstFraction,
                )
                else -> ViewerSplitGeometry.Bounds(extent, 0, 0)
            }
            // Swapping exchanges contents, not sizes: the leading pane still gets bounds.first, so
            // the second content is 400px at 0 and the first is 600px at 400.
            val swappedPanes = enabled && swapped
            val p0 = measurables[0].single().measure(
                sized(
                    width,
                    height,
                    if (swappedPanes) bounds.second else bounds.first,
                ),
            )
            val p1 = if (allSlots) measurables[1].single().measure(
                sized(
                    width,
                    height,
                    if (swappedPanes) bounds.first else bounds.second,
                ),
            ) else null
            // The divider is a 64dp grip across the axis, capped to the container and centred on
            // the cross axis.
            val gripThickness = 64.dp.roundToPx()
            val dividerWidth = if (stacked) min(width, gripThickness) else bounds.divider
            val dividerHeight = if (stacked) bounds.divider else min(height, gripThickness)
            val dividerPlaceable = if (allSlots) measurables[2].single().measure(
                Constraints.fixed(dividerWidth, dividerHeight)) else null
            val settingsWidth = min(width, 48.dp.roundToPx())
            val settingsHeight = min(height, 64.dp.roundToPx())
            val settings = measurables.getOrNull(3)?.single()?.measure(
                Constraints.fixed(settingsWidth, settingsHeight),
            )
            val boundary = bounds.first
            val settingsCenter = if (stacked) width / 2 else boundary
            // This sum always equals extent, because second is computed as extent minus first.
            onResizableExtent(bounds.first + bounds.second)
            return layout(width, height) {
                fun place(placeable: Placeable, along: Int) {
                    placeable.place(if (stacked) 0 else along, if (stacked) along else 0)
                }
                // Sits at the bottom, centred on the boundary or on the width when stacked, kept
                // inside the box, and drawn above the divider.
                settings?.place(
                    (settingsCenter - settingsWidth / 2).coerceIn(0, width - settingsWidth),
                    height - settingsHeight,
                    zIndex = 2f,
                )
                place(p0, if (swappedPanes) bounds.first else 0)
                p1?.let { place(it, if (swappedPanes) 0 else bounds.first) }
                // Centres the divider on the boundary, so 400 minus 28 gives 372 for a 56px
                // divider, and clamps it so it never runs past either end.
                val dividerStart = (boundary - bounds.divider / 2)
                    .coerceIn(0, extent - bounds.divider)
                dividerPlaceable?.place(
                    if (stacked) (width - dividerWidth) / 2 else dividerStart,
                    if (stacked) dividerStart else (height - dividerHeight) / 2,
                    zIndex = 1f,
                )
            }
        }
    } },
    )
}
