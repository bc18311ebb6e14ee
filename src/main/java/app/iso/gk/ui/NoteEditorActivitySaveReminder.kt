/*
 * Validates and stores a note's reminder, schedules or cancels it to match, then shows the outcome
 * in the status view.
 */
package app.iso.gk.ui

import app.iso.gk.notes.TodoReminder
import app.iso.gk.notes.TodoReminders

internal suspend fun NoteEditorActivity.saveReminder(due: Long) {
    runCatching {
        // Zero means remove; any other time must be in the future, otherwise the thrown message
        // becomes the status text.
        require(due == 0L || due > System.currentTimeMillis()) { "Choose a future time" }
        repo.setReminder(profileId, noteId, due.takeIf { it > 0 })
        if (due > 0) {
            TodoReminders.schedule(this, TodoReminder(profileId, noteId, due))
        } else {
            TodoReminders.cancel(this, profileId, noteId)
        }
    }.onSuccess {
        status.text = if (due > 0) "Reminder saved" else "Reminder removed"
    }.onFailure {
        status.text = it.message ?: "Could not update reminder"
    }
}
