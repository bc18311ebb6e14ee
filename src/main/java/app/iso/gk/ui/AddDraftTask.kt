package app.iso.gk.ui

import app.iso.gk.notes.TodoItem

/** Persist the draft row (adding it, or updating it under its existing id) and clear the input. */
internal suspend fun addDraftTask(view: TodoChecklistView, value: String) {
    try {
        if (view.draftId == null) {
            view.repo.addTask(view.profile, view.note, value)
        } else {
            view.repo.updateTask(view.profile, view.note, TodoItem(view.draftId!!, value))
        }
        // Reached only if the save succeeded; a failure keeps the typed text.
        view.draftId = null
        view.draft.text = ""
        view.draft.error = null
    } finally {
        // Runs even when the save throws.
        view.adding = false
    }
}
