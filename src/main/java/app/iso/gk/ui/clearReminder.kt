package app.iso.gk.ui

import app.iso.gk.notes.TodoReminders

internal suspend fun clearReminder(view: TodoChecklistView) {
    // Clears the stored reminder before cancelling its scheduled alarm.
    view.repo.setReminder(view.profile, view.note, null)
    TodoReminders.cancel(view.host, view.profile, view.note)
}
