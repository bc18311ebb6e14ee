/*
 * Unlinks the attachment from the note, then refreshes the list; on failure shows a status
 * message.
 */
package app.iso.gk.ui

import app.iso.gk.notes.NoteAttachment

internal suspend fun NoteEditorActivity.removeAttachment(item: NoteAttachment) {
    val detached = runCatching { repo.detach(profileId, noteId, item.id) }.onSuccess { refreshAttachments() }
    if (detached.isFailure) status.setText("Could not remove attachment link")
}
