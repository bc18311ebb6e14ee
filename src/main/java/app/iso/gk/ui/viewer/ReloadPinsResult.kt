package app.iso.gk.ui.viewer

import androidx.fragment.app.FragmentActivity
import app.iso.gk.utils.AlbumMetadataOwner

/**
 * Reads the pinned album keys, wrapping any failure in a [Result].
 */
internal fun reloadPinsResult(activity: FragmentActivity): Result<Set<String>> =
    runCatching {
        // toSet drops duplicate pins; any exception becomes a failed Result instead of
        // propagating.
        AlbumMetadataOwner.snapshot(activity.applicationContext).pins.toSet()
    }
