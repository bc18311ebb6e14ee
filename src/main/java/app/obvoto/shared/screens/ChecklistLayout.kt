/*
 * Builds a checklist screen from three composables. ChecklistLayout stacks a status slot, a task
 * slot that fills the leftover height, and a feedback slot. ChecklistTaskList adapts a generic
 * list of entries to ReorderableList and reports new orderings as id lists. ChecklistTaskRow keeps
 * each task's expanded state and hands it, with the other row data, to TaskCard.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.saveable.rememberSaveable
import app.obvoto.shared.controls.TaskCard

@Composable
fun ChecklistLayout(
    status: @Composable () -> Unit,
    tasks: @Composable (Modifier) -> Unit,
    feedback: @Composable () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        status()
        // The tasks slot gets weight(1f), so it takes whatever height status and feedback leave,
        // and feedback stays pinned below it.
        tasks(Modifier.fillMaxWidth().weight(1f))
        feedback()
    }
}

@Composable
fun <T> ChecklistTaskList(
    entries: List<T>,
    id: (T) -> String,
    title: (T) -> String,
    bottomInset: Dp,
    reorderEnabled: Boolean,
    onReorder: (List<String>) -> Unit,
    handleIcon: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.(T) -> Unit,
) {
    // Arguments are passed by position, so their order must match ReorderableList's parameters.
    // bottomInset becomes bottom content padding only. The lambda's second parameter is dropped,
    // so content sees just the entry.
    ReorderableList(
        entries,
        id,
        title,
        modifier.fillMaxSize(),
        reorderEnabled,
        onReorder,
        PaddingValues(bottom = bottomInset),
        Alignment.Top,
        handleIcon,
    ) { entry, _ ->
        content(entry)
    }
}

@Composable
fun ChecklistTaskRow(
    id: String,
    title: String,
    done: Boolean,
    enabled: Boolean,
    onDone: (Boolean) -> Unit,
    onEdit: () -> Unit,
    modifier: Modifier = Modifier,
    info: String = "",
    textStyle: TextStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 17.sp),
    thumbnail: (@Composable () -> Unit)? = null,
    links: @Composable () -> Unit = {},
    editor: @Composable () -> Unit = {},
    details: @Composable () -> Unit = {},
) {
    // Expansion state survives configuration changes and resets when the task id changes
    val expanded = rememberSaveable(id) { mutableStateOf(false) }
    // Keyed on the state object, so the same toggle lambda is reused across recompositions until
    // the id changes and produces new state.
    val toggleExpanded = remember(expanded) { { expanded.value = !expanded.value } }
    // Positional arguments must keep TaskCard's parameter order.
    TaskCard(
        title,
        done,
        expanded.value,
        enabled,
        onDone,
        toggleExpanded,
        onEdit,
        modifier,
        info,
        textStyle,
        thumbnail,
        links,
        editor,
        details,
    )
}
