/*
 * Sets one task's done flag, keeping its other stored fields; unknown ids do nothing.
 */
package app.iso.gk.ui

internal suspend fun setTaskDone(view: TodoChecklistView, id: String, done: Boolean) {
    val item = view.repo.tasks(view.profile, view.note).firstOrNull { it.id == id } ?: return
    view.repo.updateTask(view.profile, view.note, item.copy(done = done))
}
