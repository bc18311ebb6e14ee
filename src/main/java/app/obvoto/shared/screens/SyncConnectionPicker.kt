/*
 * Shows the sync connection choices from SyncConnectionChoices as a single horizontal row, with
 * one selectable item per choice. The caller owns the selection: it passes the selected id in, and
 * each click reports the item's id through onSelect. A null compactStyle draws Material
 * FilterChips, and a non-null one draws the smaller CompactSyncConnectionChoice boxes. When
 * bluetoothSupported is false, the bluetooth choice is disabled.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import app.iso.gk.sync.SyncConnectionChoices

@Composable
fun SyncConnectionPicker(
    selected: String,
    onSelect: (String) -> Unit,
    enabled: Boolean = true,
    compactStyle: TextStyle? = null,
    showDefault: Boolean = false,
    bluetoothSupported: Boolean = false,
) {
    // The scroll state is created outside BoxWithConstraints, so the scroll position is kept
    // across recompositions.
    val scrollState = rememberScrollState()
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Scrolling is added only when the width is bounded, because horizontalScroll cannot be
        // measured with an infinite maximum width; in that case the row just takes its natural
        // width.
        val scrollModifier = if (constraints.hasBoundedWidth) {
            Modifier.fillMaxWidth().horizontalScroll(scrollState)
        } else {
            Modifier
        }
        // selectableGroup lets accessibility services treat the items as one set of options.
        Row(
            modifier = scrollModifier.selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(if (compactStyle == null) 0.dp else 8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            val choices = if (showDefault) SyncConnectionChoices.folderOptions else SyncConnectionChoices.items
            choices.forEach { item ->
                val isSelected = item.id == selected
                // For example, with enabled true and bluetoothSupported false, only the bluetooth
                // item is disabled; with enabled false, every item is disabled.
                val itemEnabled = enabled && (bluetoothSupported || item != SyncConnectionChoices.bluetooth)
                // Keying on onSelect and item reuses the same lambda across recompositions, so
                // unchanged items can skip recomposing.
                val onClick = remember(onSelect, item) { { onSelect(item.id) } }
                if (compactStyle == null) {
                    FilterChip(
                        selected = isSelected,
                        onClick = onClick,
                        label = { Text(item.label) },
                        enabled = itemEnabled,
                    )
                } else {
                    CompactSyncConnectionChoice(
                        label = item.label,
                        selected = isSelected,
                        enabled = itemEnabled,
                        style = compactStyle,
                        onClick = onClick,
                    )
                }
            }
        }
    }
}

@Composable
private fun CompactSyncConnectionChoice(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    style: TextStyle,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(8.dp)
    val containerColor = if (selected) colors.secondaryContainer else Color.Transparent
    // A selected item's outline uses its fill colour, so the border blends into the fill and only
    // unselected items show a visible outline.
    val outlineColor = if (selected) colors.secondaryContainer else colors.outline
    val contentColor = if (selected) colors.onSecondaryContainer else style.color

    // The 48dp minimum height gives a full touch target, and clip keeps the ripple inside the
    // rounded shape.
    Box(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .clip(shape)
            .semantics(mergeDescendants = true) {
                // mergeDescendants makes the label and this state be announced together.
                stateDescription = if (selected) "Selected" else "Not selected"
            }
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The fill and border are drawn on the text rather than the Box, so the visible pill can
        // be shorter than the 48dp touch area, which it sits centred in.
        BasicText(
            text = label,
            modifier = Modifier
                .background(containerColor, shape)
                .border(1.dp, outlineColor, shape)
                .padding(horizontal = 16.dp, vertical = 6.dp),
            style = style.copy(color = contentColor),
            maxLines = 1,
        )
    }
}
