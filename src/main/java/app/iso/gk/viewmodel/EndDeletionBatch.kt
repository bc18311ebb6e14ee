/*
 * Hands the media changed by a deletion batch to the library view model, which ends its
 * known-deletion batch.
 */
package app.iso.gk.viewmodel

import app.iso.gk.model.MediaItemObj

internal class EndDeletionBatch(
    private val library: LibraryViewModel,
    private val changedMedia: List<MediaItemObj>
) {
    fun run() {
        library.endKnownDeletionBatch(changedMedia)
    }
}
