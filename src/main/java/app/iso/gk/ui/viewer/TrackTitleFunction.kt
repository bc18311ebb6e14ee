package app.iso.gk.ui.viewer

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

/** Resolves the displayed track title for a media item. */
internal class TrackTitleFunction(private val activity: MusicPlayerActivity) :
    (MediaItem, MediaMetadata?) -> String {
    /**
     * Asks the activity on every call, so titles follow its current logic.
     */
    override fun invoke(item: MediaItem, metadata: MediaMetadata?): String =
        activity.trackTitle(item, metadata)
}
