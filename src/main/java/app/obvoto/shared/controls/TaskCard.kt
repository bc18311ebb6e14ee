package app.obvoto.shared.controls

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A composable displaying a task item, including the main task summary row, an optional
 * info row, an editor slot, sections shown only when expanded, and an optional thumbnail.
 *
 * @param title The main text content of the task.
 * @param done Indicates whether the task is marked as complete.
 * @param expanded Indicates whether the links and detail sections should be shown.
 * @param enabled Passed on to the task summary.
 * @param onDone Callback invoked when the completion status is toggled.
 * @param onExpand Callback invoked when expanding or collapsing is requested.
 * @param onEdit Callback invoked when the edit action is requested.
 * @param modifier Modifier to be applied to the main container.
 * @param info Optional secondary text shown below the summary row when not empty.
 * @param textStyle The typographic style for the task title.
 * @param thumbnail Optional composable content for a thumbnail.
 * @param links Composable for link actions, shown when expanded.
 * @param editor Composable for editing tasks.
 * @param details Composable for details section, shown when expanded.
 */
@Composable
fun TaskCard(
    title: String,
    done: Boolean,
    expanded: Boolean,
    enabled: Boolean,
    onDone: (Boolean) -> Unit,
    onExpand: () -> Unit,
    onEdit: () -> Unit,
    modifier: Modifier = Modifier,
    info: String = "",
    textStyle: TextStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 17.sp),
    thumbnail: (@Composable () -> Unit)? = null,
    links: @Composable () -> Unit = {},
    editor: @Composable () -> Unit = {},
    details: @Composable () -> Unit = {}
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f lets the summary take whatever width is left, so a thumbnail keeps its
            // full 52dp (8dp gap plus 44dp box) and a long title cannot squeeze it.
            TaskSummary(
                text = title,
                done = done,
                expanded = expanded,
                enabled = enabled,
                onDone = onDone,
                onExpand = onExpand,
                onEdit = onEdit,
                modifier = Modifier.weight(1f),
                textStyle = textStyle,
            )
            if (thumbnail != null) {
                // The fixed 44dp box bounds any thumbnail content, which is pinned to the
                // top-start corner.
                Box(
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .size(44.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    thumbnail()
                }
            }
        }
        if (info.isNotEmpty()) {
            // Keeps the title's font family and weight and only shrinks the size to 12sp, so
            // restyling the title also restyles this line.
            val infoStyle = textStyle.copy(fontSize = 12.sp)
            // Falls back to the ambient content color when the style has none, so the 0.75 alpha
            // below is applied to a concrete color rather than to Color.Unspecified.
            val resolvedColor = if (textStyle.color == Color.Unspecified) {
                LocalContentColor.current
            } else {
                textStyle.color
            }
            val lcolor = resolvedColor.copy(alpha = 0.75f)
            Text(
                text = info,
                color = lcolor,
                style = infoStyle,
                modifier = Modifier.padding(start = 48.dp, bottom = 10.dp)
            )
        }
        // Order is links, editor, details, and only links and details depend on expanded. The
        // editor slot is composed in every state, so it must hide itself when not in use.
        if (expanded) {
            links() // Link actions
        }
        editor() // Editor content
        if (expanded) {
            details()
        }
    }
}

/**
 * A composable displaying the detail action buttons for a task, typically shown when the task is expanded.
 * The buttons are arranged in a Row that scrolls horizontally if content overflows.
 *
 * @param onEdit Callback invoked when the edit button is clicked.
 * @param onAttach Callback invoked when the attach button is clicked.
 * @param onMore Callback invoked when the more actions button is clicked.
 * @param attachIcon The content of the attach button (e.g., an Icon or Text).
 */
@Composable
fun TaskDetailActions(
    onEdit: () -> Unit,
    onAttach: () -> Unit,
    onMore: () -> Unit,
    attachIcon: @Composable () -> Unit
) {
    // The row fills the width and scrolls sideways when the three buttons do not fit. The scroll
    // offset is remembered across recompositions.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        OutlinedButton(
            onClick = onEdit,
            modifier = Modifier.semantics { contentDescription = "Edit task" },
        ) { Text("Edit") }

        // The 48dp size gives the attach icon a touch target of at least 48dp, whatever attachIcon
        // draws.
        IconButton(
            onClick = onAttach,
            modifier = Modifier
                .size(48.dp)
                .semantics { contentDescription = "Attach to task" },
        ) {
            attachIcon()
        }

        OutlinedButton(
            onClick = onMore,
            modifier = Modifier.semantics { contentDescription = "More task actions" },
        ) { Text("More") }
    }
}

/**
 * A composable displaying a link label and action buttons (Open and Copy) in a row.
 *
 * @param label The display text/label of the link.
 * @param onOpen Callback invoked when the "Open" button is clicked.
 * @param onCopy Callback invoked when the "Copy" button is clicked.
 * @param modifier Modifier to be applied to the container Row.
 * @param textStyle The typographic style for the link label text.
 */
@Composable
fun LinkActions(
    label: String,
    onOpen: () -> Unit,
    onCopy: () -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.bodyMedium
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f makes the label, not the buttons, give up space. A long label is cut to one
        // ellipsized line while Open and Copy keep their full width.
        Text(
            text = label,
            style = textStyle,
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 48.dp)
                .wrapContentHeight(Alignment.CenterVertically)
                .semantics { contentDescription = "Link $label" },
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            softWrap = false
        )
        // Putting the label into each description lets a screen reader tell apart the buttons of
        // several links in one list.
        OutlinedButton(
            onClick = onOpen,
            modifier = Modifier.semantics { contentDescription = "Open link $label" }
        ) { Text("Open") }
        OutlinedButton(
            onClick = onCopy,
            modifier = Modifier.semantics { contentDescription = "Copy link $label" }
        ) { Text("Copy") }
    }
}
