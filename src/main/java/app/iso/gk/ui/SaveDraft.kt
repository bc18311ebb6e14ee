package app.iso.gk.ui

import app.iso.gk.notes.TodoItem

/** Persist the draft line with a stable id and pass that id to the callback. */
internal suspend fun saveDraft(view: TodoChecklistView, newDraft: (String) -> Unit) {
    val value = view.draft.text.toString().trim().ifBlank { "New task" }
    // The first save creates the task and remembers its id; later saves reuse it.
    val id = view.draftId ?: view.repo.addTask(view.profile, view.note, value)
        .also { view.draftId = it }
    view.repo.updateTask(view.profile, view.note, TodoItem(id, value))
    newDraft(id)
}
