package app.iso.gk.ui

/** Append a link's URL to a task's text, looking the task up by id. */
internal suspend fun appendUrlToTask(view: TodoChecklistView, id: String, url: String) {
    // A missing id is a no-op; the URL goes on a new line.
    val item = view.repo.tasks(view.profile, view.note).firstOrNull { it.id == id } ?: return
    view.repo.updateTask(view.profile, view.note, item.copy(text = item.text + "\n" + url))
}
