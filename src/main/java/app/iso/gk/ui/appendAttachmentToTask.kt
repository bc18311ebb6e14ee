package app.iso.gk.ui

/** Append a chosen saved attachment's reference to a task's text. */
internal suspend fun appendAttachmentToTask(view: TodoChecklistView, url: String, task: String) {
    // An unknown task id returns without writing anything.
    val item = view.repo.tasks(view.profile, view.note).firstOrNull { it.id == task } ?: return
    view.repo.updateTask(view.profile, view.note, item.copy(text = item.text + "\n" + url))
}
