/*
 * Opens the attachment picker for the note, or for a task's attachment note when a task is given;
 * any thrown error sets a status message.
 */
package app.iso.gk.ui

import app.iso.gk.ui.edit.EditorMediaPicker
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.ProfileSecurity

internal suspend fun NoteEditorActivity.chooseAttachments(task: String?, mediaType: Int, libraryMode: Boolean) = runCatching {
    val target = if (task == null) noteId else repo.taskAttachmentNote(profileId, noteId, task)
    // Does nothing if leaving, unauthorized, another profile is active, or a picker with this tag
    // already exists.
    if (leaving || !ProfileSecurity.authorized(this, profileId) ||
        GalleryProfiles.active(this).id != profileId ||
        supportFragmentManager.findFragmentByTag("note-attachments") != null
    ) return@runCatching
    attachmentTarget = target
    EditorMediaPicker.forNotes(mediaType = mediaType, libraryMode = libraryMode)
        .show(supportFragmentManager, "note-attachments")
}.onFailure {
    status.setText("Could not open attachments for this task")
}
