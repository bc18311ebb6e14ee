package app.iso.gk.ui

/** Remove a task from this note. */
internal suspend fun removeTaskFromNote(view: TodoChecklistView, id: String) {
    // Scoped to the view's profile and note; other notes stay untouched.
    view.repo.removeTask(view.profile, view.note, id)
}
