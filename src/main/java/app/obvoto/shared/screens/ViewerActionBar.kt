/*
 * Lays out itemCount composable slots in one horizontal row, in one of two modes picked by whether
 * minimumCellWidth is specified. With a minimum width, participating items share equal weighted
 * cells, and the row grows past the available width when needed, scrolling if a ScrollState is
 * given. Without one, participating items are spaced evenly across the full width.
 * participatesInLayout is checked for each index to decide which items take space.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isUnspecified

@Composable
fun ViewerActionBar(
    itemCount: Int,
    modifier: Modifier = Modifier,
    scrollState: ScrollState? = null,
    minimumCellWidth: Dp = Dp.Unspecified,
    participatesInLayout: (Int) -> Boolean = { true },
    item: @Composable (Int) -> Unit,
) {
    BoxWithConstraints(modifier.fillMaxWidth()) {
        val equalCells = !minimumCellWidth.isUnspecified
        val rowWidth = if (equalCells) {
            val participatingCount = (0 until itemCount).count(participatesInLayout)
            // Example: four participating items with an 80.dp minimum in a 300.dp bar give a
            // 320.dp row, so each weighted cell is 80.dp and the row overflows the bar.
            maxWidth.coerceAtLeast(minimumCellWidth * participatingCount)
        } else {
            maxWidth
        }
        val scrollModifier = scrollState?.let(Modifier::horizontalScroll) ?: Modifier
        val rowModifier = if (equalCells) {
            scrollModifier.width(rowWidth)
        } else {
            // fillMaxWidth comes before the scroll so that the row spans the whole bar and
            // SpaceEvenly has width to distribute.
            Modifier.fillMaxWidth().then(scrollModifier)
        }

        Row(
            modifier = rowModifier,
            horizontalArrangement = if (equalCells) Arrangement.Start else Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            repeat(itemCount) { index ->
                key(index) {
                    if (equalCells) {
                        // Non-participating items keep their slot but take no width.
                        Box(
                            modifier = if (participatesInLayout(index)) {
                                Modifier.weight(1f)
                            } else {
                                Modifier.width(0.dp)
                            },
                            contentAlignment = Alignment.Center,
                        ) { item(index) }
                    } else if (participatesInLayout(index)) {
                        // In this mode, non-participating items are not composed at all.
                        item(index)
                    }
                }
            }
        }
    }
}
