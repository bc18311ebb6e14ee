/*
 * Converts the selected albums into note attachments, skipping any album the factory returns null
 * for.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.notes.NoteAttachment

internal suspend fun AlbumsFragment.selectedNoteAttachments(): List<NoteAttachment> =
    selectedAlbums().mapNotNull(NoteAttachment.Companion::album)
