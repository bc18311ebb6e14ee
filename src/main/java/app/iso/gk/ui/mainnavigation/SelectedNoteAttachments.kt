package app.iso.gk.ui.mainnavigation

import app.iso.gk.notes.NoteAttachment

private suspend fun AlbumsFragment.selectedNoteAttachments(): List<NoteAttachment> =
    selectedAlbums().mapNotNull(NoteAttachment.Companion::album)
