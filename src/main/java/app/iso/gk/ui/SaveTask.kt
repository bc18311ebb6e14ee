package app.iso.gk.ui

import app.iso.gk.notes.TodoItem

/** Save a typed row. A blank value is stored as the default task text. */
internal suspend fun saveTask(
    view: TodoChecklistView,
    id: String,
    value: String,
) {
    // Surrounding whitespace is dropped before saving, so spaces alone count as blank.
    view.repo.updateTask(
        profile = view.profile,
        note = view.note,
        item = TodoItem(id, value.trim().ifBlank { "New task" }),
    )
}
