/*
 * Runs the recycle-bin restore for a media item inside runCatching, so a thrown exception comes
 * back as a failed Result.
 */
package app.iso.gk.ui.gallery

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.restoreFromRecycleBin

internal suspend fun GalleryPagerActivity.restoreCurrentMediaResult(media: MediaItemObj): Result<Boolean> =
    runCatching { restoreFromRecycleBin(this, media) }
