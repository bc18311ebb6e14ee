/*
 * Renders a Quick Share transfer history as a flat sequence of text labels, file rows and action
 * buttons, with an optional comparison code on top and an empty-state message when there are no
 * entries. Callers supply the entries, the callbacks and a thumbnail slot. File paths and entry
 * ids are wrapped in remembered lambdas, so row and delete callbacks keep the same identity across
 * recompositions. A separate composable supplies the delete confirmation dialog.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.ConfirmationDialog
import app.obvoto.shared.controls.QuickShareFileRow

/**
 * Shared presentation for Quick Share file history. Callers provide the data
 * and file-opening behavior, while this function owns the user-visible
 * structure, empty state, and delete and load-more actions.
 */
@Composable
fun QuickShareHistory(
    entries: List<QuickShareHistoryEntry>,
    emptyMessage: String,
    comparisonCode: String? = null,
    hasMore: Boolean = false,
    onMore: () -> Unit = {},
    onDelete: (String) -> Unit = {},
    afterEntry: @Composable (String) -> Unit = {},
    onOpen: (String) -> Unit = {},
    thumbnail: @Composable (QuickShareHistoryFile) -> Unit
) {
    label(comparisonCode?.let { "Compare on both devices: $it" })
    if (entries.isEmpty()) label(emptyMessage)
    // Entries with a blank id are keyed by position as "legacy-<index>", so only entries with an
    // id keep their composition state when the list shifts; for example, a blank-id entry at index
    // 3 uses "legacy-3".
    entries.forEachIndexed { index, entry ->
        androidx.compose.runtime.key(entry.id.ifBlank { "legacy-$index" }) {
            // The day header is shown only for the first entry or when its day differs from the
            // previous entry's, so the list must be sorted by day for one header per day. Blank
            // day, time and method values become null and show nothing.
            if (index == 0 || entries[index - 1].day != entry.day) label(entry.day.ifBlank { null })
            label(entry.time.ifBlank { null })
            label(entry.method.ifBlank { null })
            label(entry.description)
            entry.files.forEachIndexed { fileIndex, file ->
                androidx.compose.runtime.key(fileIndex) {
                    // Files with a blank path get a null onOpen. Other files get a lambda
                    // remembered against the file and onOpen, keyed by the file's position.
                    QuickShareFileRow(
                        state = file.state,
                        onOpen = file.path.takeIf { it.isNotBlank() }?.let { path -> remember(file, onOpen) { { onOpen(path) } } },
                        thumbnail = { thumbnail(file) }
                    )
                }
            }
            afterEntry(entry.id)
            if (entry.canDelete) {
                // The delete lambda keeps its identity until the entry or the onDelete callback
                // changes.
                val delete = remember(entry, onDelete) { { onDelete(entry.id) } }
                QuickShareAction("Delete history entry", delete)
            }
        }
    }
    if (hasMore) QuickShareAction("Load more transfers", onMore)
}

/** Shows a text line, or nothing when the value is null. */
@Composable
private fun label(value: String?) {
    if (value != null) {
        Text(value, Modifier.padding(top = 20.dp, bottom = 8.dp), fontSize = 15.sp)
    }
}

/** Confirmation dialog for deleting a history entry. */
@Composable
fun QuickShareHistoryDeleteConfirmation(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    ConfirmationDialog("Delete this history entry?", "The shared files will remain on your device.", "Delete", onConfirm, onDismiss)
}
