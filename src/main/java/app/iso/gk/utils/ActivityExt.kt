/*
 * Activity extensions that start a MediaSharing share intent for one or more media items, showing
 * a message rather than throwing when that fails.
 */
package app.iso.gk.utils

import android.app.Activity
import app.iso.gk.R
import app.iso.gk.model.MediaItemObj

/** Shares media through the system share UI. */
fun Activity.shareMedia(mediaItem: MediaItemObj) = shareListMedias(listOf(mediaItem))

fun Activity.shareListMedias(data: List<MediaItemObj>) {
    // An empty list returns silently, with no intent and no message.
    if (data.isEmpty()) return
    try {
        startActivity(MediaSharing.quickShareIntent(this, MediaSharing.intent(this, data)))
    } catch (e: Exception) {
        showMessage(getString(R.string.media_share_failed))
    }
}
