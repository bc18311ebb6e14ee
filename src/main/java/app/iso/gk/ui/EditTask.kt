package app.iso.gk.ui

/** Replace a task's text, then run the completion callback. Unknown ids are ignored. */
internal suspend fun editTask(
    view: TodoChecklistView,
    id: String,
    text: String,
    finished: () -> Unit,
) {
    val item = view.repo.tasks(view.profile, view.note).firstOrNull { it.id == id } ?: return
    view.repo.updateTask(view.profile, view.note, item.copy(text = text))
    // Not called for an unknown id, because the lookup returns early.
    finished()
}
