/*
 * Fills in width, height and duration for the source. Rotated video has its dimensions swapped.
 * Images have only their bounds read.
 */
package app.iso.gk.ui.edit

import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH

internal suspend fun TextCompositionActivity.readSourceMetadata() {
    if (video) MediaMetadataRetriever().run { try {
        // A rotation of 90 or 270 swaps 1920x1080 to 1080x1920. Duration is at least 1, and
        // missing metadata throws.
        setDataSource(source); width = extractMetadata(METADATA_KEY_VIDEO_WIDTH)!!.toInt(); height = extractMetadata(METADATA_KEY_VIDEO_HEIGHT)!!.toInt(); val rotation = extractMetadata(METADATA_KEY_VIDEO_ROTATION)?.toIntOrNull() ?: 0; if (rotation % 180 != 0) { val tmp = width; width = height; height = tmp }; duration = extractMetadata(METADATA_KEY_DURATION)!!.toLong().coerceAtLeast(1L)
    } finally { release() } } else { val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }; BitmapFactory.decodeFile(source, o); width = o.outWidth; height = o.outHeight; require(width > 0 && height > 0) }
}
