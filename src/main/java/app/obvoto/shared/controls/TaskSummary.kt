/*
 * Draws one task as a row: a checkbox that toggles completion, and text that expands on tap and
 * asks for editing on long press. The caller owns all state. done, expanded and enabled come in as
 * plain values, and every change goes back only through onDone, onExpand or onEdit, so the row
 * changes only when the caller recomposes it with new values. The file-level opt-in covers the
 * experimental foundation API that combinedClickable belongs to.
 */
@file:OptIn(ExperimentalFoundationApi::class)

package app.obvoto.shared.controls

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.ExperimentalFoundationApi

@Composable
fun TaskSummary(
    text: String,
    done: Boolean,
    expanded: Boolean,
    enabled: Boolean,
    onDone: (Boolean) -> Unit,
    onExpand: () -> Unit,
    onEdit: () -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 17.sp)
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(
            checked = done,
            onCheckedChange = onDone,
            modifier = Modifier
                .size(48.dp)
                .semantics { contentDescription = "Complete $text" },
            enabled = enabled
        )
        // enabled reaches only the checkbox; tap and long press on the text stay active either
        // way.
        Text(
            text = text,
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 48.dp)
                .wrapContentHeight(Alignment.CenterVertically)
                .combinedClickable(onLongClick = onEdit, onClick = onExpand)
                .semantics {
                    stateDescription = if (expanded) "Expanded" else "Collapsed"
                    // This gives accessibility services the edit path that long press offers;
                    // returning true reports that the action was handled.
                    customActions = listOf(CustomAccessibilityAction("Edit task") { onEdit(); true })
                },
            maxLines = if (expanded) Int.MAX_VALUE else 2,
            overflow = TextOverflow.Ellipsis,
            style = textStyle.copy(
                textDecoration = if (done) TextDecoration.LineThrough else TextDecoration.None
            )
        )
    }
}
