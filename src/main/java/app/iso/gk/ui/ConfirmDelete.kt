package app.iso.gk.ui

import app.iso.gk.notes.TodoReminders

internal suspend fun NoteEditorActivity.confirmDelete() {
    val deleted = model.delete()
    leaving = false
    if (deleted.isSuccess) {
        if (todo) TodoReminders.cancel(this@confirmDelete, profileId, noteId)
        finish()
        return
    }
    // The inputs are turned back on only when the delete fails.
    titleInput.isEnabled = true; bodyInput.isEnabled = true; setDeleteEnabled(true)
    status.setText("Could not delete note. Please try again.")
}
