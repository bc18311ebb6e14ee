package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Top header for the note editor.
 *
 * Supplies the title, back, attach, voice, and delete actions, plus an
 * optional Sync action and an optional overflow menu with a link entry.
 *
 * Icons come from the caller via [icon], keyed by action name.
 *
 * @param onSync null hides the Sync action.
 * @param onLink null hides the overflow menu.
 */
@Composable
internal fun NoteEditorHeader(
    onBack: () -> Unit,
    onAttach: () -> Unit,
    onVoice: () -> Unit,
    onDelete: () -> Unit,
    deleteEnabled: Boolean = true,
    onSync: (() -> Unit)? = null,
    onLink: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    titleStyle: TextStyle = MaterialTheme.typography.titleLarge,
    icon: @Composable (String) -> Unit,
) {
    var overflow by remember { mutableStateOf(false) }
    Row(
        modifier = modifier.fillMaxWidth().heightIn(min = 56.dp).padding(start = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HeaderAction("Back", onBack) { icon("back") }
        // weight(1f) gives the title all width the actions leave, and one ellipsized line keeps a
        // long title from pushing them off.
        Text(
            "Edit note",
            modifier = Modifier.weight(1f).padding(start = 8.dp),
            style = titleStyle,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        if (onSync != null) {
            HeaderAction("Sync", onSync) { icon("sync") }
        }
        HeaderAction("Attach media or files", onAttach) {
            icon("attach")
        }
        HeaderAction("Record or attach voice", onVoice) { icon("voice") }
        // Delete is always placed; deleteEnabled is passed on instead of hiding it, unlike Sync
        // and the menu.
        HeaderAction("Delete note", onDelete, enabled = deleteEnabled) { icon("delete") }
        if (onLink != null) {
            // The Box gives DropdownMenu an anchor, so the menu opens at the More options action
            // rather than at the start of the row.
            Box {
                HeaderAction("More options", { overflow = true }) { icon("more") }
                DropdownMenu(expanded = overflow, onDismissRequest = { overflow = false }) {
                    // The click closes the menu before calling onLink, so the menu does not stay
                    // open after the link action.
                    DropdownMenuItem(
                        text = { Text("Link") },
                        onClick = { overflow = false; onLink() },
                    )
                }
            }
        }
    }
}
