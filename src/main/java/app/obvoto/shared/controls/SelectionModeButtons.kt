/*
 * Draws two mutually exclusive filter chips that pick between the range mode and the single mode.
 * The caller owns the range flag and must update it from onChange, because neither chip changes
 * its own selection. A click on either chip reports true or false, even when that chip is already
 * selected.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The width defaults of 0.dp set no minimum, so each chip takes its natural width unless the
 * caller passes a larger value.
 */
@Composable
fun SelectionModeButtons(
    range: Boolean,
    rangeDescription: String,
    singleDescription: String,
    onChange: (Boolean) -> Unit,
    gap: Dp = 8.dp,
    rangeWidth: Dp = 0.dp,
    singleWidth: Dp = 0.dp,
    colors: SelectableChipColors = FilterChipDefaults.filterChipColors()
) {
    // selectableGroup presents the chips to accessibility services as one group of choices, and
    // gap applies only between them.
    Row(
        modifier = Modifier.selectableGroup(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(gap)
    ) {
        // remember(onChange) keeps the same click lambda across recompositions until onChange
        // changes, and the content description names the symbol-only label.
        FilterChip(
            selected = range,
            onClick = remember(onChange) { { onChange(true) } },
            label = { Text("|\u2192|") },
            modifier = Modifier
                .widthIn(min = rangeWidth)
                .semantics { contentDescription = rangeDescription },
            shape = RoundedCornerShape(8.dp),
            colors = colors
        )
        // Selection is the negation of range, so exactly one chip shows as selected at any time.
        FilterChip(
            selected = !range,
            onClick = remember(onChange) { { onChange(false) } },
            label = { Text("\u25AB") },
            modifier = Modifier
                .widthIn(min = singleWidth)
                .semantics { contentDescription = singleDescription },
            shape = RoundedCornerShape(8.dp),
            colors = colors
        )
    }
}
