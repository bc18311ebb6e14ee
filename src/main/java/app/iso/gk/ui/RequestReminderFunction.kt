/*
 * Exposes requestReminder as a function value taking a Long.
 */
package app.iso.gk.ui

private fun NoteEditorActivity.reminderCallback(): (Long) -> Unit = this::requestReminder
