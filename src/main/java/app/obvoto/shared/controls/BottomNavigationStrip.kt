/*
 * Draws a fixed-height bar of tab-like entries, each a clickable column with an icon, passed
 * through an indicator slot, above a one-line label. The outer box reads the available width, and
 * an inner row splits the wider of that width and the 48dp-per-entry minimum evenly among the
 * entries, scrolling when they don't fit. Taps report the entry id through onClick, and long
 * presses call onCustomize. Each column exposes its selected state and description to
 * accessibility services, while the visible label is kept out of the semantics tree.
 */
@file:OptIn(ExperimentalFoundationApi::class)

package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.compose.foundation.ExperimentalFoundationApi

@Composable
fun BottomNavigationStrip(
    entries: List<BottomNavigationEntry>,
    onClick: (String) -> Unit,
    onCustomize: (() -> Unit)?,
    icon: @Composable (BottomNavigationEntry) -> Unit,
    textStyle: TextStyle,
    background: Color,
    selectedBackground: Color,
    modifier: Modifier = Modifier,
    height: Dp = 76.dp,
    indicator: @Composable (
        entry: BottomNavigationEntry,
        icon: @Composable () -> Unit,
    ) -> Unit = { _, content -> content() },
) {
    BoxWithConstraints(
        modifier
            .fillMaxWidth()
            .height(height)
            .background(background)
            .semantics { contentDescription = "Bottom navigation" },
    ) {
        // Each entry needs at least 48dp; scroll horizontally when the viewport is narrower.
        val minimumWidth = entries.size * 48.dp
        // Under an unbounded parent, such as a horizontal scroller, maxWidth would be infinite, so
        // the viewport falls back to the minimum width; five entries give 240dp.
        val viewportWidth = if (constraints.hasBoundedWidth) maxWidth else minimumWidth
        // With 4 entries in 360dp, the minimum is 192dp, so content stays 360dp and each entry
        // gets 90dp; with 10 entries the content grows to 480dp and scrolls by 120dp.
        val contentWidth = maxOf(viewportWidth, minimumWidth)
        // This row is the fixed-width viewport, and horizontalScroll lets the inner row be
        // measured wider than it.
        Row(
            Modifier
                .width(viewportWidth)
                .fillMaxHeight()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Each child's weight(1f) divides this contentWidth equally, so no entry drops below
            // 48dp.
            Row(Modifier.width(contentWidth).fillMaxHeight()) {
                entries.forEach { entry ->
                    key(entry.id) {
                        // When enabled is false, both tap and long press are off; a null
                        // onCustomize leaves long press without an action.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .background(
                                    if (entry.selected) selectedBackground else Color.Transparent,
                                )
                                .combinedClickable(
                                    enabled = entry.enabled,
                                    role = Role.Tab,
                                    onClick = { onClick(entry.id) },
                                    onLongClick = onCustomize,
                                )
                                .semantics {
                                    selected = entry.selected
                                    // This description is what accessibility services announce,
                                    // since the visible label below clears its own semantics to
                                    // avoid a second reading.
                                    contentDescription = entry.description
                                },
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The default indicator just draws the icon; callers can wrap it with
                            // extra decoration per entry.
                            indicator(entry) { icon(entry) }
                            Spacer(Modifier.height(8.dp))
                            // The label is kept to one ellipsized line because a column may be
                            // only 48dp wide.
                            Text(
                                entry.label,
                                modifier = Modifier.clearAndSetSemantics { },
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = textStyle,
                            )
                        }
                    }
                }
            }
        }
    }
}
