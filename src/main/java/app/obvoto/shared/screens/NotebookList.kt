package app.obvoto.shared.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

/**
 * List of [NotebookEntry] rows, a thin wrapper over [ReorderableList].
 *
 * Each row is a [NotebookRow] followed by [extraActions]; tapping a row calls
 * [onOpen] with the entry's id unless the row is being dragged. Reordering is
 * handed to [ReorderableList] together with [onReorder].
 */
@Composable
fun NotebookList(
    entries: List<NotebookEntry>,
    onOpen: (id: String) -> Unit,
    modifier: Modifier = Modifier,
    reorderEnabled: Boolean = false,
    onReorder: ((List<String>) -> Unit)? = null,
    textStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    handleIcon: @Composable () -> Unit = {},
    extraActions: @Composable RowScope.(NotebookEntry) -> Unit = {},
) {
    // The click lambda is remembered against isDragging, onOpen and entry, so it is rebuilt
    // whenever a drag starts or ends, and a tap on a dragged row never opens it. textStyle reaches
    // only the title.
    ReorderableList(
        entries = entries,
        key = { it.id },
        title = { it.title },
        modifier = modifier,
        reorderEnabled = reorderEnabled,
        onReorder = onReorder,
        handleIcon = handleIcon,
    ) { entry, isDragging ->
        NotebookRow(
            title = entry.title,
            preview = entry.preview,
            date = entry.date,
            onOpen = remember(isDragging, onOpen, entry) {
                { if (!isDragging) onOpen(entry.id) }
            },
            modifier = Modifier.weight(1f),
            textStyle = textStyle,
        )
        // NotebookRow carries weight(1f), so these actions are measured first and the row text
        // gets only the width they leave.
        extraActions(entry)
    }
}
