/*
 * Sends the repository a task order with any draft id appended last.
 */
package app.iso.gk.ui

internal suspend fun reorderTasks(view: TodoChecklistView, ids: List<String>) {
    view.repo.reorderTasks(view.profile, view.note, ids + listOfNotNull(view.draftId))
}
