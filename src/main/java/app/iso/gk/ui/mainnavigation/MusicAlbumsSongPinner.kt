/*
 * Saves the pinned state of the items to the pin store, then refreshes the fragment's track
 * actions and re-renders it.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.PinStore

internal class MusicAlbumsSongPinner(
    private val context: Context,
    private val items: List<MediaItemObj>,
    private val pinned: Boolean,
    private val fragment: MusicAlbumsFragment
) {
    suspend fun pin() {
        PinStore.updateMedia(context, items, pinned)
        // The view may be gone after the suspending store write, and then only the store changes.
        if (fragment.viewBinding != null) {
            fragment.adapter.refreshTrackActions()
            fragment.render()
        }
    }
}
