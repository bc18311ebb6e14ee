package app.obvoto.shared.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Avatar picker grid. Callers pass the [icon] composable for each option;
 * this Composable only owns the wrap-row-of-cells layout, selectable
 * semantics, and the checkmark-prefixed selected state.
 *
 * Layout: chunked into rows of [columns] cells, separated by [spacing].
 * Vertical arrangement is `spacedBy(spacing)` of the grid as a whole.
 * The last row may have fewer cells than [columns]; missing slots get
 * `Spacer(Modifier.weight(1f))` so the cells stay aligned.
 */
@Composable
fun ProfileAvatarGrid(
    options: List<ProfileAvatarOption>,
    selected: String,
    onSelect: (String) -> Unit,
    columns: Int,
    minTileHeight: Dp,
    spacing: Dp,
    selectedColor: Color,
    icon: @Composable (option: ProfileAvatarOption) -> Unit,
    modifier: Modifier = Modifier,
    /**
     * When true, the selected cell's label is prefixed with `"✓ "`.
     */
    showCheckmark: Boolean = true,
) {
    Column(
        modifier = modifier.fillMaxWidth().selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = Alignment.Start,
    ) {
        // chunked throws if columns is zero or negative. Seven options with columns = 3 give rows
        // of 3, 3 and 1, and the last row gets two spacers. An empty list draws no rows.
        options.chunked(columns).forEach { rowOptions ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(spacing),
                verticalAlignment = Alignment.Top,
            ) {
                // Selection is matched by id, so every option whose id equals selected is marked,
                // and none is if no id matches.
                rowOptions.forEach { option ->
                    val isSelected = option.id == selected
                    // Selection shows in both border width and color, so it does not depend on
                    // color alone.
                    val borderWidth = if (isSelected) 2.dp else 1.dp
                    val borderColor =
                        if (isSelected) selectedColor
                        else MaterialTheme.colorScheme.outline
                    val label =
                        if (isSelected && showCheckmark) "✓ ${option.label}" else option.label
                    // Equal weights give every cell in a row the same width.
                    Surface(
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(24.dp),
                        color = Color.Transparent,
                        border = BorderStroke(borderWidth, borderColor),
                    ) {
                        // selectable comes before padding so the padded area is also clickable.
                        Column(
                            modifier =
                                Modifier.fillMaxWidth()
                                    .heightIn(min = minTileHeight)
                                    .selectable(
                                        selected = isSelected,
                                        role = Role.RadioButton,
                                        onClick = { onSelect(option.id) },
                                    )
                                    .semantics(mergeDescendants = true) {
                                        // This uses the plain label, so the check mark is not read
                                        // aloud. The selected state reaches accessibility services
                                        // through selectable instead.
                                        contentDescription = "Avatar ${option.label}"
                                    }
                                    .padding(horizontal = 4.dp, vertical = 8.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            icon(option)
                            Text(label)
                        }
                    }
                }
                // Pad partial rows so cells stay the same width as
                // full rows above. weight(1f) consumes the leftover space.
                repeat(columns - rowOptions.size) {
                    // Each spacer takes one missing cell's share of the row.
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
