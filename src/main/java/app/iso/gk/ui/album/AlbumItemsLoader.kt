/*
 * Wraps the PinnedSyncData album lookup for one profile and pinned folder as a suspending callable
 * object.
 */
package app.iso.gk.ui.album

import android.content.Context

import app.iso.gk.model.MediaItemObj
import app.iso.gk.notes.PinnedSyncData

internal class AlbumItemsLoader(
        private val context: Context?,
        private val profile: String,
        private val pinnedFolder: String) {
    /**
     * Throws if context is null.
     */
    suspend operator fun invoke(): List<MediaItemObj>? =
            PinnedSyncData.albumItems(context!!, profile, pinnedFolder)
}
