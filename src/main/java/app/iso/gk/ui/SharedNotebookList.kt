/*
 * Bridges view-based screens and the shared Compose NotebookList. submitList turns NoteSummary
 * rows into NotebookEntry values held in Compose state, enableReorder flips a second state flag,
 * and the lazily built ComposeView reads both whenever RenderContent recomposes. Rows may be
 * submitted before or after the view is first requested, because the state lives on this instance.
 * Text colour and typeface come from a TextView built with the same context.
 */
package app.iso.gk.ui

import android.content.Context
import android.text.format.DateUtils
import android.widget.TextView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.R
import app.iso.gk.notes.NoteSummary
import app.obvoto.shared.screens.NotebookEntry
import app.obvoto.shared.screens.NotebookList
import kotlin.collections.emptyList

/** Hosts the shared Compose notebook list in a view, mapping note summaries
 * to list entries styled after a platform TextView. */
class SharedNotebookList(
    private val c: Context,
    private val todo: Boolean,
    private val onOpen: (String) -> Unit,
    private val onReorder: (List<String>) -> Unit,
) {
    /**
     * Compose state, so each assignment in submitList recomposes RenderContent; it stays empty
     * until the first submission.
     */
    private val entries = mutableStateOf<List<NotebookEntry>>(emptyList())
    private val enabled = mutableStateOf(false)
    /**
     * Never added to a layout; it is only read for the context's current text colour and typeface.
     */
    private val reference = TextView(c)

    val view by lazy {
        ComposeView(c).apply {
            id = R.id.notesList
            tag = "shared.notebook.list"
            // Disposes the composition when the view tree's lifecycle owner is destroyed, not on
            // each detach from the window.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed,
            )
            setContent { RenderContent(Modifier.fillMaxSize()) }
        }
    }

    fun enableReorder(value: Boolean) {
        enabled.value = value
    }

    fun submitList(rows: List<NoteSummary>) {
        // A blank title on a to-do list shows "Untitled list", and on a notes list "Untitled
        // note"; blank previews work the same way.
        val noun = if (todo) "list" else "note"
        // Times are computed against the clock at submission, at minute resolution, so labels stay
        // fixed until the next submitList call.
        entries.value = rows.map { summary ->
            NotebookEntry(
                summary.id,
                summary.title.ifBlank { "Untitled $noun" },
                summary.preview.ifBlank { "Empty $noun" },
                DateUtils.getRelativeTimeSpanString(
                    summary.updated,
                    System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS,
                ).toString(),
            )
        }
    }

    @Composable
    fun RenderContent(modifier: Modifier = Modifier) {
        // Reordering is only offered for to-do lists.
        NotebookList(
            entries.value,
            onOpen,
            modifier,
            enabled.value,
            if (todo) onReorder else null,
            TextStyle(
                color = Color(reference.currentTextColor),
                fontFamily = FontFamily(reference.typeface),
            ),
            { },
        )
    }
}
