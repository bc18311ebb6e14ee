/*
 * Writes each emitted editor state into the activity's views: the note text, the list heading, the
 * enabled flags, the link rendering and the status message.
 */
package app.iso.gk.ui

import app.iso.gk.notes.NoteEditorModel
import kotlinx.coroutines.flow.FlowCollector

internal class StateRenderer(private val activity: NoteEditorActivity) : FlowCollector<NoteEditorModel.State> {
    override suspend fun emit(state: NoteEditorModel.State) {
        // The rendering flag stays true for every view write below and is cleared on the last
        // line.
        activity.rendering = true
        state.note?.let {
            // Only overwrite when the text actually differs.
            if (activity.titleInput.text.toString() != it.title) activity.titleInput.setText(it.title)
            if (activity.bodyInput.text.toString() != it.body) activity.bodyInput.text = it.body
        }
        // Mirror the loaded note's title into the list header, if there is one.
        activity.listHeading?.text =
            state.note?.title?.ifBlank { "Untitled list" } ?: "Loading…"
        // The inputs and delete are disabled while no note is loaded (note is null) or the
        // activity is leaving.
        activity.titleInput.isEnabled = state.note != null && !activity.leaving
        activity.bodyInput.isEnabled = state.note != null && !activity.leaving
        activity.setDeleteEnabled(state.note != null && !activity.leaving)
        // Links are rendered from the body input's current text, after any overwrite above, not
        // from state.note.
        activity.links.render(activity.bodyInput.text.toString())
        activity.status.text = state.message
        activity.rendering = false
    }
}
