/*
 * Flattens the selected albums' media items into note attachments, dropping any item for which
 * media() returns null.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.model.Album
import app.iso.gk.notes.NoteAttachment

internal class MusicAlbumsSelectedAttachments(
    private val fragment: MusicAlbumsFragment
) {
    fun selectedAttachments(): List<NoteAttachment> =
        fragment.selectedAlbums()
            .flatMap(Album::mediaItems)
            .mapNotNull(NoteAttachment.Companion::media)
}
