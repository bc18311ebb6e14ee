package app.obvoto.shared.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp

/**
 * Toolbar with an optional [pin], a group of numbered column selectors
 * (1 to [maxColumns], with [columnCount] selected) and a trailing [toggle].
 * Without [fillColumnHeight] the row scrolls horizontally and a [Spacer]
 * pushes [toggle] to the trailing edge.
 *
 * Pass [fillColumnHeight] = `true` to make the column cells fill the full
 * toolbar height; the spacer then sits before the column group instead.
 */
@Composable
internal fun ViewerThumbnailToolbar(
    columnCount: Int,
    maxColumns: Int,
    columnDescription: (Int) -> String,
    onColumnSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
    columnTint: Color = Color.Unspecified,
    fillColumnHeight: Boolean = false,
    pin: (@Composable () -> Unit)? = null,
    toggle: @Composable () -> Unit,
) {
    // Only the non-filling layout scrolls horizontally, so narrow widths
    // cannot overflow the row.
    val rowModifier = if (fillColumnHeight) modifier else modifier.horizontalScroll(rememberScrollState())
    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        pin?.invoke()
        // In the filling layout the spacer goes first, so the column group sits next to the toggle
        // at the trailing edge.
        if (fillColumnHeight) Spacer(Modifier.weight(1f))
        Row(
            modifier = Modifier.selectableGroup(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cells are 1-based: maxColumns 4 gives cells 1 to 4. Zero or less draws no cells, and
            // a columnCount outside that range leaves none selected.
            repeat(maxColumns) { index ->
                val count = index + 1
                // Full-height cells when filling the bar, otherwise at least
                // 48dp tall; always 40dp wide.
                val cellModifier = if (fillColumnHeight) {
                    Modifier.fillMaxHeight()
                } else {
                    Modifier.heightIn(min = 48.dp)
                }.width(40.dp)
                val selected = count == columnCount
                // With no columnTint every cell uses the theme primary at full alpha, so the
                // selected cell and the others share one colour; only an explicit tint dims the
                // unselected ones to 45%.
                val tint = when {
                    columnTint == Color.Unspecified -> MaterialTheme.colorScheme.primary
                    selected -> columnTint
                    else -> columnTint.copy(alpha = 0.45f)
                }
                Box(
                    modifier = cellModifier
                        .clip(CircleShape)
                        .clearAndSetSemantics {
                            contentDescription = columnDescription(count)
                            this.selected = selected
                            role = Role.RadioButton
                            onClick {
                                onColumnSelected(count)
                                // Returning true reports the accessibility click as handled.
                                true
                            }
                        }
                        .selectable(
                            selected = selected,
                            onClick = { onColumnSelected(count) },
                            role = Role.RadioButton,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Bare digits without a background fill.
                    Text(
                        count.toString(),
                        color = tint,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
        // Mirror of the leading spacer; exactly one of the two is ever emitted.
        if (!fillColumnHeight) Spacer(Modifier.weight(1f))
        toggle()
    }
}
