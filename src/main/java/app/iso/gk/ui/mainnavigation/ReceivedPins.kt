package app.iso.gk.ui.mainnavigation

import android.content.Context

import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import app.iso.gk.notes.PinnedSyncData
import app.iso.gk.utils.GalleryProfiles

/**
 * Loads the pins imported for the active gallery profile.
 */
suspend fun loadReceivedPins(appContext: Context): Pair<List<MediaItemObj>, List<Album>> {
    // Returns the pinned media items and albums imported for the active profile.
    return PinnedSyncData.imported(appContext, GalleryProfiles.active(appContext).id)
}
