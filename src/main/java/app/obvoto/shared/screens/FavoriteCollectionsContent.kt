/*
 * Renders a favorites-collection screen as one padded column: a title, an explanatory line, action
 * buttons, a list of collections and a closing button. Every button is drawn by the
 * caller-supplied action slot, which receives a label, a click callback and a layout modifier, so
 * the default slot draws nothing. Whether selectedCount is positive decides the title, which
 * buttons appear, whether the list accepts drags and whether per-entry extras render. Clicks
 * become caller callbacks, and onOpen receives a collection id, or null for the uncollected
 * choice.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Favorites collection list with create, expand/collapse and reorder actions.
 * [selectedCount] > 0 switches it into move mode, where an entry picks the
 * destination and reordering is disabled.
 */
@Composable
fun FavoriteCollectionsContent(
    entries: List<FavoriteCollectionEntry>,
    selectedCount: Int,
    onCreate: () -> Unit,
    onOpen: (String?) -> Unit,
    onExpandAll: (Boolean) -> Unit,
    onClose: () -> Unit,
    onReorder: (List<String>) -> Unit,
    modifier: Modifier = Modifier,
    titleStyle: TextStyle = MaterialTheme.typography.titleLarge.copy(
        color = LocalContentColor.current,
    ),
    bodyStyle: TextStyle = MaterialTheme.typography.bodyMedium.copy(
        color = LocalContentColor.current,
    ),
    onDragStateChanged: (Boolean) -> Unit = {},
    action: @Composable (String, () -> Unit, Modifier) -> Unit = { _, _, _ -> },
    extraActions: @Composable RowScope.(FavoriteCollectionEntry) -> Unit = {},
) {
    // Derived once so every branch below agrees; selectedCount 3 gives true and the title "Move 3
    // favorites to collection", while 0 or any negative count gives false.
    val choosing = selectedCount > 0
    Column(
        modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        BasicText(
            text = if (choosing) {
                "Move $selectedCount favorites to collection"
            } else {
                "Favorites collections"
            },
            style = titleStyle,
            modifier = Modifier.padding(vertical = 8.dp),
        )
        BasicText(
            "Organize Favorites only. Original files stay in their folders.",
            style = bodyStyle,
        )
        // Shown in both modes, so a new collection can also be created while choosing a
        // destination.
        action("Create collection", onCreate, Modifier.fillMaxWidth())
        if (choosing) {
            // Passing null to onOpen stands for the entry that belongs to no collection.
            action("Uncollected", { onOpen(null) }, Modifier.fillMaxWidth())
        } else {
            Row(
                horizontalArrangement = Arrangement.Start,
            ) {
                // Each button has weight 1, so the two split the row's width equally; onExpandAll
                // gets true to expand and false to collapse.
                action("Expand all", { onExpandAll(true) }, Modifier.weight(1f))
                action("Collapse all", { onExpandAll(false) }, Modifier.weight(1f))
            }
            BasicText("Drag the handles to set the order in Favorites.", style = bodyStyle)
        }
        // Weight 1 gives the list the column's remaining height, keeping the final button below
        // it. While choosing, reordering is disabled and onReorder is passed as null; entries are
        // keyed by id and titled by name.
        ReorderableList(
            entries = entries,
            key = { it.id },
            title = { it.name },
            modifier = Modifier.weight(1f).fillMaxWidth(),
            reorderEnabled = !choosing,
            onReorder = if (choosing) null else onReorder,
            handleIcon = {
                BasicText(
                    "☰",
                    style = bodyStyle.copy(fontSize = 24.sp),
                )
            },
            onDragStateChanged = onDragStateChanged,
        ) { entry, dragging ->
            // Ignore taps that end a drag
            action(
                "${entry.name} (${entry.count})",
                { if (!dragging) onOpen(entry.id) },
                Modifier.weight(1f),
            )
            // Per-entry extras are left out while choosing a destination.
            if (!choosing) extraActions(entry)
        }
        // Both modes call the same onClose; only the label changes.
        action(
            if (choosing) "Cancel" else "Done",
            onClose,
            Modifier.fillMaxWidth(),
        )
    }
}
